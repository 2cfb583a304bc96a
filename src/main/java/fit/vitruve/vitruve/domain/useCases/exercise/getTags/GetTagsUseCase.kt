/*
 * Contract for fetching exercise tags with a token as one suspending call, plus a way to cancel
 * it.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.getTags

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseTag

interface GetTagsUseCase {

    @Throws(NetworkServiceError::class, AuthenticationError::class)
    suspend fun execute(token: String): ExerciseTag

    fun cancelTask()

}
