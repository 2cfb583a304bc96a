/*
 * Supplies a FirebaseToken built from the fixed string given at construction, on every invoke.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenProvider(private val newToken: String): Function0<FirebaseToken> {

    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
