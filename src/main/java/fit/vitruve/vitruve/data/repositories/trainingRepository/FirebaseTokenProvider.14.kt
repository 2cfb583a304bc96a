/*
 * Wraps a fixed token string and returns a new FirebaseToken built from it on each invocation.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenProvider(private val newToken: String) : (() -> FirebaseToken) {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
