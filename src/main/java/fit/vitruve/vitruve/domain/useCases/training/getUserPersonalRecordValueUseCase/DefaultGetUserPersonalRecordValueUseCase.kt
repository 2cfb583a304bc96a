/*
 * Turns the repository's callback-based personal record lookup into a suspend call. It resumes
 * with the record value of a successful result, or rethrows the failure to the caller.
 */
package fit.vitruve.vitruve.domain.useCases.training.getUserPersonalRecordValueUseCase

import fit.vitruve.vitruve.data.models.training.RecordField
import fit.vitruve.vitruve.data.repositories.trainingRepository.TrainingRepository
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultGetUserPersonalRecordValueUseCase(
    private val trainingRepository: TrainingRepository
) : GetUserPersonalRecordValueUseCase {

    override suspend fun execute(token: String, exerciseId: String, recordField: RecordField): Double? {
        // suspendCoroutine expects the callback to fire once, because resuming the same
        // continuation twice throws IllegalStateException. The result's record field is returned
        // as it is.
        return suspendCoroutine { continuation ->
            trainingRepository.getUserPersonalRecordValue(
                token,
                exerciseId,
                recordField) { result ->
                result.fold(
                    onSuccess = {
                        continuation.resume(it.record)
                    },
                    onFailure = {
                        continuation.resumeWithException(it)
                    }
                )
            }
        }
    }
}
