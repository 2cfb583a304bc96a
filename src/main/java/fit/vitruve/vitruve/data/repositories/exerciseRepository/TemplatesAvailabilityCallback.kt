/*
 * Acts as the availability-check handler for a rebuilt templates request. If the backend is
 * unreachable, it fails the callback with BackendServerUnreachable; otherwise it enqueues the call
 * with a TemplatesResponseCallback that maps the response into that same callback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseTemplateDto
import retrofit2.Call

class TemplatesAvailabilityCallback(private val callback: (Result<List<ExerciseTemplateDto>>) -> Unit, private val call: Call<List<ExerciseTemplateDto>>) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) {
            val error = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            callback(Result.failure(error))
            return
        }
        call.enqueue(TemplatesResponseCallback(callback))
    }
}
