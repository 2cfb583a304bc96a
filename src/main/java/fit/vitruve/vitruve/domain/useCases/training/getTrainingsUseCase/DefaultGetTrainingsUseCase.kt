/*
 * Pages through trainings for one exercise, newest first, with LIMIT items per request, and keeps
 * per-exercise page counters so that repeated calls continue where the last one stopped.
 * nextPaginatedTrainings runs under a mutex, picks the page and calls execute, which wraps the
 * callback-based repository call in suspendCoroutine and maps DTOs to Training. A short page marks
 * the exercise as exhausted until a reload.
 */
package fit.vitruve.vitruve.domain.useCases.training.getTrainingsUseCase

import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.repositories.trainingRepository.TrainingRepository
import fit.vitruve.vitruve.domain.models.mappers.TrainingMapper
import fit.vitruve.vitruve.domain.models.training.Training

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultGetTrainingsUseCase(
    private val trainingRepository: TrainingRepository
) : GetTrainingsUseCase {

    companion object {
        /**
         * Page size; a page shorter than this is taken as the last one.
         */
        const val LIMIT = 20
    }

    private var cancellableTask: CancellableTask? = null
    private val mapper = TrainingMapper
    /**
     * Last loaded page index per exercise unique name; an absent key means nothing has been loaded
     * yet.
     */
    private var pageByExercise: MutableMap<String, Int> = mutableMapOf()
    private var nextPageIsEmptyByExercise: MutableMap<String, Boolean> = mutableMapOf()

    /**
     * Serializes nextPaginatedTrainings so that two callers cannot read and advance the same page
     * counter at once.
     */
    private val mutex = Mutex()

    override suspend fun nextPaginatedTrainings(
        token: String,
        exerciseUniqueName: String,
        reload: Boolean
    ): List<Training> {
        mutex.withLock {
            // Reload restarts at page 0. The returned size is not checked in this branch, so the
            // exhausted flag stays false after it.
            if (reload) {
                nextPageIsEmptyByExercise[exerciseUniqueName] = false
                pageByExercise[exerciseUniqueName] = 0
                return execute(
                    token = token,
                    exerciseUniqueName = exerciseUniqueName,
                    page = 0
                )
            } else {
                if (true == nextPageIsEmptyByExercise[exerciseUniqueName]) return emptyList()
                // Page after the last loaded one, or the first page if none was loaded yet
                val page = pageByExercise[exerciseUniqueName]
                    ?.plus(1)
                    ?: 0
                // Example: if page 0 returned 20 items, the next call asks for page 1; if page 1
                // returns 12 items, the exercise is marked exhausted and later calls return empty
                // without a request.
                return execute(
                    token = token,
                    exerciseUniqueName = exerciseUniqueName,
                    page = page
                ).also { trainings ->
                    if ((trainings.size) < LIMIT) {
                        nextPageIsEmptyByExercise[exerciseUniqueName] = true
                    } else {
                        pageByExercise[exerciseUniqueName] = page
                    }
                }
            }
        }
    }

    private suspend fun execute(token: String, exerciseUniqueName: String, page: Int): List<Training> {
        cancelTask()
        return suspendCoroutine { continuation ->
            cancellableTask = trainingRepository.trainings(
                token = token,
                fromDate = null,
                toDate = null,
                exerciseUniqueName = exerciseUniqueName,
                page = page,
                limit = LIMIT,
                descendingOrder = true
            ) { result ->
                result.onSuccess { trainings ->
                    pageByExercise[exerciseUniqueName] = page
                    continuation.resume(
                        trainings
                            .map { training ->
                                mapper.dtoToEntity(training)
                            }
                            .sortedByDescending { training ->
                                training.endDate
                            }
                    )
                }
                result.onFailure { exception ->
                    continuation.resumeWithException(exception)
                }
            }
        }
    }

    /**
     * Forgets the paging state of every exercise without making a request, so the next non-reload
     * call starts at page 0.
     */
    override fun reload() {
        nextPageIsEmptyByExercise.clear()
        pageByExercise.clear()
    }

    override fun cancelTask() {
        cancellableTask?.cancel()
    }
}
