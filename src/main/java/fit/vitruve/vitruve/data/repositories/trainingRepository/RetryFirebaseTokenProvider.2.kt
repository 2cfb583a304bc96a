/*
 * Returns a new FirebaseToken wrapping the same captured token string each time it is called.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class RetryFirebaseTokenProvider(private val newToken: String) : (() -> FirebaseToken) {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
