/*
 * Zero-argument function that returns a new FirebaseToken from its stored string on each call.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenProvider12(private val newToken: String) : Function0<FirebaseToken> {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
