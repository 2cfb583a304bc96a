/*
 * Fetches the athlete's exercises for training, maps the DTOs to domain exercises and caches them
 * per user. Execute first cancels any earlier request, then turns the repository callback into a
 * suspension.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.getUserExercisesForTraining

import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.repositories.exerciseRepository.ExerciseRepository
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.models.mappers.ExerciseMapper
import fit.vitruve.vitruve.domain.utils.CacheDataManager
import kotlin.coroutines.suspendCoroutine

class DefaultGetUserExercisesForTrainingUseCase(
    private val exerciseRepository: ExerciseRepository,
    private val cacheDataManager: CacheDataManager
) : GetUserExercisesForTrainingUseCase {

    private var cancellableTask: CancellableTask? = null
    private val userExerciseMapper = ExerciseMapper

    override suspend fun execute(token: String, userId: String): List<Exercise> {
        // Cancels the earlier request's handle before the field is overwritten with the new one.
        this.cancel()
        // userId serves only as the cache key; the repository request uses just the token.
        return suspendCoroutine { cont ->
            cancellableTask =
                exerciseRepository.athleteExercisesForTraining(token) { result ->
                    result.onSuccess { userExDTOs ->
                        userExerciseMapper.dtoListToEntities(userExDTOs).onSuccess {
                            // Caching happens only when mapping succeeds; the mapped Result then
                            // resumes the caller either way, so a mapper error reaches it as a
                            // failure.
                            cacheDataManager.setValidExercisesForUserIfNotEmpty(userId, it)
                        }.let {
                            cont.resumeWith(it)
                        }
                    }
                    // A repository failure skips mapping and caching and passes its error straight
                    // through.
                    result.onFailure {
                        cont.resumeWith(Result.failure(it))
                    }
                }
        }
    }

    override fun cachedExercises(userId: String): List<Exercise>? {
        return cacheDataManager.validExercisesForUser(userId = userId)
    }


    override fun cancel() {
        cancellableTask?.cancel()
    }
}
