package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * Supplies the refreshed token to the dependency container.
 */
class DeleteTrainingsForDayRefreshedTokenProvider(private val newToken: String) :
    () -> FirebaseToken {
    /**
     * Each call builds a new FirebaseToken from the same string.
     */
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
