/*
 * Declares the contract for loading a training day's spreadsheet text and for cancelling that
 * load.
 */
package fit.vitruve.vitruve.domain.useCases.training.getSpreadsheetForTrainingDayUseCase

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.GetSpreadsheetError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement

interface GetSpreadsheetForTrainingDayUse {
    /**
     * Lists for Java callers the errors execute may throw, as checked exceptions.
     */
    @Throws(NetworkServiceError::class, AuthenticationError::class, GetSpreadsheetError::class)
    suspend fun execute(
        token: String,
        dayTimestampInMilliseconds: Long,
        exerciseUniqueName: String,
        languageCode: String,
        systemOfMeasurement: SystemOfMeasurement
    ): String

    /**
     * Stops the in-flight request, if any.
     */
    fun cancelTask()
}
