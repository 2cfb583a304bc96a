/*
 * Zero-argument factory that builds a new FirebaseToken from the stored string on every
 * invocation.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenFactory(private val newToken: String): Function0<FirebaseToken> {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
