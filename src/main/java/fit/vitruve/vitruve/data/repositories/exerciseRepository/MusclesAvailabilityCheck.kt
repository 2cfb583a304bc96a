/*
 * Runs once the backend availability check has finished. If the backend is reported unreachable,
 * the caller gets a connection failure. Otherwise the prepared muscles call is enqueued
 * asynchronously.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseMuscle

import retrofit2.Call

class MusclesAvailabilityCheck(
    private val callback: (Result<List<ExerciseMuscle>>) -> Unit,
    private val call: Call<List<ExerciseMuscle>>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            val error = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            callback(Result.failure(error))
            return
        }
        // The caller's callback is passed on, so either branch ends with a Result delivered to
        // that same callback.
        val responseCallback = MusclesResponseCallback(callback)
        call.enqueue(responseCallback)
    }
}
