/*
 * Fetches the spreadsheet content for one training day and exercise as a String by turning the
 * callback-based repository request into a suspend call. The user's SystemOfMeasurement is mapped
 * to a SpreadsheetUnit before the request. The returned task handle is kept so cancelTask can stop
 * the request, and execute cancels any earlier request before starting its own.
 */
package fit.vitruve.vitruve.domain.useCases.training.getSpreadsheetForTrainingDayUseCase

import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.models.training.SpreadsheetUnit
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.data.repositories.trainingRepository.TrainingRepository

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultGetSpreadsheetForTrainingDayUse(
    private val trainingRepository: TrainingRepository
) : GetSpreadsheetForTrainingDayUse {
    /**
     * Handle of the latest repository request; null until execute first runs.
     */
    private var cancellableTask: CancellableTask? = null

    override suspend fun execute(
        token: String,
        dayTimestampInMilliseconds: Long,
        exerciseUniqueName: String,
        languageCode: String,
        systemOfMeasurement: SystemOfMeasurement
    ): String {
        // Cancels the earlier request held in cancellableTask before it is overwritten below.
        cancelTask()
        return suspendCoroutine { continuation ->
            val unit = when (systemOfMeasurement) {
                // The when is used as an expression, so it must cover every SystemOfMeasurement
                // value; METRIC maps to SI.
                SystemOfMeasurement.METRIC -> SpreadsheetUnit.SI
                SystemOfMeasurement.IMPERIAL -> SpreadsheetUnit.IMPERIAL
            }

            cancellableTask = trainingRepository.getSpreadsheetForTrainingDay(
                token,
                dayTimestampInMilliseconds,
                exerciseUniqueName,
                languageCode,
                unit,
                false,
                null
            ) { result ->
                result.onSuccess { spreadsheet ->
                    continuation.resume(spreadsheet.spreadsheetContent)
                }

                // A failure resumes the caller by throwing the repository's exception from
                // execute.
                result.onFailure { exception ->
                    continuation.resumeWithException(exception)
                }
            }
        }
    }

    override fun cancelTask() {
        cancellableTask?.cancel()
    }
}
