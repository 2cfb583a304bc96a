/*
 * Declares the template-fetching contract: a token-based fetch for a user, a cache-only lookup
 * and, through `CancellableTask`, cancellation of the running request.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.getExercisesTemplates

import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.domain.models.errors.VitruveUserExercisesMapperError
import fit.vitruve.vitruve.domain.models.exercise.ExerciseTemplate

interface GetExercisesTemplatesUseCase: CancellableTask {

    /**
     * These are the error types callers should expect `execute` to throw; the annotation also
     * lists them as checked exceptions for Java callers.
     */
    @Throws(
        VitruveUserExercisesMapperError::class,
        FetchExercisesError::class,
        NetworkServiceError::class,
        AuthenticationError::class
    )
    suspend fun execute(token: String, userId: String): List<ExerciseTemplate>

    fun cachedTemplates(userId: String): List<ExerciseTemplate>?

}
