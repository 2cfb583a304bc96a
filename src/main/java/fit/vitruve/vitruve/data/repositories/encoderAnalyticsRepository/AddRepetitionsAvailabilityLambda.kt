/*
 * Receives the backend availability flag and either fails the callback with an unreachable-server
 * error or enqueues the prepared call, whose reply AddRepetitionsResponseCallback turns into a
 * Result.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import okhttp3.ResponseBody

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

internal class AddRepetitionsAvailabilityLambda(
    private val callback: (Result<ResponseBody>) -> Unit,
    private val call: Call<ResponseBody>
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                )
            )
            // Without this return the call would also be sent.
            return
        }
        call.enqueue(
            AddRepetitionsResponseCallback(callback)
        )
    }
}
