/*
 * Receives the backend availability flag and either fails the callback with an unreachable-server
 * error or enqueues the prepared call, with AddRepetitionsRetryResponseCallback mapping its reply
 * to a Result.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import okhttp3.ResponseBody

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

internal class AddRepetitionsRetryAvailabilityLambda(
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
            // Returning here keeps the call from being sent.
            return
        }
        call.enqueue(
            AddRepetitionsRetryResponseCallback(callback)
        )
    }
}
