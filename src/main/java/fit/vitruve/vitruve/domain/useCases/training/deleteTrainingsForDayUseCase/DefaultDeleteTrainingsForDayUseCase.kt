/*
 * Deletes a day's trainings for one exercise through the repository's callback API and suspends
 * the caller until the callback answers. Each execute first cancels the previously stored request.
 * It then builds a TrainingsToDelete from the date, exercise name and onlyUnfinished flag and maps
 * it to a transfer object. Finally it stores the new request handle so cancelTask can reach it.
 */
package fit.vitruve.vitruve.domain.useCases.training.deleteTrainingsForDayUseCase

import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.repositories.trainingRepository.TrainingRepository
import fit.vitruve.vitruve.domain.models.mappers.TrainingsToDeleteMapper
import fit.vitruve.vitruve.domain.models.training.TrainingsToDelete
import java.util.Date
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultDeleteTrainingsForDayUseCase(
    private val trainingRepository: TrainingRepository
) : DeleteTrainingsForDayUseCase {
    private var cancellableTask: CancellableTask? = null

    override suspend fun execute(
        token: String,
        dayDate: Date,
        exerciseUniqueName: String,
        onlyUnfinished: Boolean) {
        cancelTask()

        return suspendCoroutine { continuation ->
            val trainingsToDelete = TrainingsToDelete(dayDate, exerciseUniqueName, onlyUnfinished)
            // The mapper runs inside the suspend block, so an exception it throws leaves execute
            // before any request is sent.
            val trainingsToDeleteDto = TrainingsToDeleteMapper.entityToDto(trainingsToDelete)


            cancellableTask = trainingRepository.deleteTrainingsForDay(
                token,
                trainingsToDeleteDto
            ) { result ->
                result.onSuccess{
                    continuation.resume(Unit)
                }
                result.onFailure {
                    continuation.resumeWithException(it)
                }
            }
        }
    }

    override fun cancelTask() {
        cancellableTask?.cancel()
    }
}
