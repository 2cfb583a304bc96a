/*
 * Gates a prepared muscles request on backend availability: an unreachable backend is reported to
 * the caller as a connection failure, and otherwise the request is sent asynchronously.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseMuscle

import retrofit2.Call

internal class MusclesAvailabilityCallback(
    private val callback: (Result<List<ExerciseMuscle>>) -> Unit,
    private val call: Call<List<ExerciseMuscle>>,
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) {
            val error = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            callback(Result.failure(error))
        } else {
            val responseCallback = MusclesResponseCallback(callback = callback)
            // From here on the caller's callback is invoked by MusclesResponseCallback once
            // Retrofit completes or fails the request.
            call.enqueue(responseCallback)
        }
    }
}
