/*
 * Contract for loading exercise muscles: a suspending token-based fetch, cancellation of that
 * fetch, and a nullable read of cached muscles.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.getMuscles

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseMuscle

interface GetMusclesUseCase {

    fun cachedMuscles(): List<ExerciseMuscle>?

    @Throws(NetworkServiceError::class, AuthenticationError::class)
    suspend fun execute(token: String): List<ExerciseMuscle>

    fun cancelTask()
}
