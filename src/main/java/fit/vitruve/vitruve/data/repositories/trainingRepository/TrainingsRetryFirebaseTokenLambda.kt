/*
 * Produces a FirebaseToken from the captured new token string on every invocation, for use as a
 * singleton factory.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class TrainingsRetryFirebaseTokenLambda(private val newToken: String) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
