/*
 * Runs after the backend availability check. When the backend is reported unreachable it fails the
 * caller with BackendServerUnreachable; otherwise it enqueues the prepared templates call
 * asynchronously with an ExercisesTemplatesCallback that maps the outcome into the same callback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseTemplateDto
import retrofit2.Call
import kotlin.Result

class ExercisesTemplatesAvailabilityCallback(
    private val callback: (Result<List<ExerciseTemplateDto?>>) -> Unit,
    private val call: Call<List<ExerciseTemplateDto?>?>,
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            val error = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            callback.invoke(Result.failure(error))
        } else {
            val exercisesTemplatesCallback = ExercisesTemplatesCallback(callback)
            call.enqueue(exercisesTemplatesCallback)
        }
    }
}
