/*
 * Connects a backend availability check to a pending Retrofit call. When invoked with false, it
 * fails the callback with a BackendServerUnreachable connection error. Otherwise it enqueues the
 * call, so the response reaches the same callback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

internal class AvailabilityResultHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>,
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)),
            )
        } else {
            call.enqueue(ExerciseResponseCallback(callback))
        }
    }
}
