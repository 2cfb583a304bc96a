package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseTemplateDto
import retrofit2.Call

/**
 * Called from [DefaultExerciseRepository.exercisesTemplates] when the backend availability is checked
 *
 * If the [available] is true then the backend is reachable.
 */
class ExercisesTemplatesRetryAvailabilityCheck(
    val callback: (Result<List<ExerciseTemplateDto>>) -> Unit,
    val call: Call<List<ExerciseTemplateDto>>
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                )
            )
            // Returning here leaves the call unsent, so an unreachable backend never also enqueues
            // a request.
            return
        }

        // Retrofit runs the request asynchronously, and ExercisesTemplatesRetryCallback passes the
        // outcome to callback.
        call.enqueue(ExercisesTemplatesRetryCallback(callback))
    }
}
