/*
 * Supplies a FirebaseToken wrapping a fixed token string, creating a new wrapper on every
 * invocation.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

private class FreshFirebaseTokenProvider(private val newToken: String) :
    () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
