/*
 * Fetches a user's exercises for training history by turning the repository's callback API into a
 * suspending call, and caches the mapped list per user. execute first cancels any task held from
 * an earlier call, then stores the new request handle so that cancel can stop it. cachedExercises
 * reads the cache that execute writes.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.getUserExercisesForTrainingHistory

import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.repositories.exerciseRepository.ExerciseRepository
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.models.mappers.ExerciseMapper
import fit.vitruve.vitruve.domain.utils.CacheDataManager
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultGetUserExercisesForTrainingHistoryUseCase(
    private val exerciseRepository: ExerciseRepository,
    private val cacheDataManager: CacheDataManager
) : GetUserExercisesForTrainingHistoryUseCase {
    private var cancellableTask: CancellableTask? = null

    private val userExerciseMapper = ExerciseMapper

    override suspend fun execute(token: String, userId: String): List<Exercise> = suspendCoroutine { continuation ->
        cancel()
        cancellableTask = exerciseRepository.athleteExercisesForTrainingHistory(token) { result ->
            result
                .onSuccess {
                    val mapResult = userExerciseMapper.dtoListToEntities(it)
                    mapResult.onSuccess { exercises ->
                        cacheDataManager.setAllExercisesForUserIfNotEmpty(userId, exercises)
                    }
                    // Resuming with the mapping Result makes a mapping failure surface as an
                    // exception from execute, just as a fetch failure does below. The cache is
                    // written only when mapping succeeded.
                    continuation.resumeWith(mapResult)
                }
                .onFailure {
                    continuation.resumeWithException(it)
                }
        }
    }

    override fun cachedExercises(userId: String): List<Exercise>? =
        cacheDataManager.allExercisesForUser(userId)

    override fun cancel() {
        cancellableTask?.cancel()
    }
}
