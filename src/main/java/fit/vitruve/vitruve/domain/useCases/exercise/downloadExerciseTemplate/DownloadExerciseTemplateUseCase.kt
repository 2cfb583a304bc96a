/*
 * Declares the contract for downloading an exercise template as a suspending call, which the
 * inherited CancellableTask also lets callers cancel.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.downloadExerciseTemplate

import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.domain.models.errors.VitruveUserExercisesMapperError

interface DownloadExerciseTemplateUseCase: CancellableTask {
    @Throws(
        VitruveUserExercisesMapperError::class,
        FetchExercisesError::class,
        NetworkServiceError::class,
        AuthenticationError::class
    )
    suspend fun execute(token: String, userId: String, templateFirebaseId: String)
}
