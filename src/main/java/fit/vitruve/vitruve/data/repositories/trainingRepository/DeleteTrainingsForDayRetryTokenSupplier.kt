/*
 * Wraps the token string given to the constructor in a new FirebaseToken on every invocation.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class DeleteTrainingsForDayRetryTokenSupplier(private val newToken: String): () -> FirebaseToken {
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
