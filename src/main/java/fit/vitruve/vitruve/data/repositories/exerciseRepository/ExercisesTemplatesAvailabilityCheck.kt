/*
 * Decides whether to send the exercise-templates request. When invoked with true, it enqueues the
 * call with an ExercisesTemplatesResponseCallback. Otherwise it reports a BackendServerUnreachable
 * connection error to the callback and leaves the call unsent.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseTemplateDto
import retrofit2.Call

internal class ExercisesTemplatesAvailabilityCheck(
    private val callback: (Result<List<ExerciseTemplateDto>>) -> Unit,
    private val call: Call<List<ExerciseTemplateDto>>,
) : (Boolean) -> Unit {
    override fun invoke(isBackendServerAvailable: Boolean) {
        when {
            // Both branches end at the same callback, so the caller gets its Result through one
            // path either way.
            isBackendServerAvailable -> call.enqueue(
                ExercisesTemplatesResponseCallback(
                    callback
                )
            )
            else -> NetworkServiceError.ConnectionError(
                ConnectionFailure.BackendServerUnreachable,
            ).let { Result.failure<List<ExerciseTemplateDto>>(it) }.let { callback(it) }
        }
    }
}
