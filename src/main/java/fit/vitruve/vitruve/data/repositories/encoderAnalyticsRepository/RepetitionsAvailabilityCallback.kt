/*
 * Runs a prepared repetitions upload only if the backend availability check passes. If the backend
 * is reported unreachable, the caller gets a BackendServerUnreachable failure and the call is
 * never sent. Otherwise the call is enqueued with RepetitionsResponseCallback, which produces the
 * final Result.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import okhttp3.ResponseBody

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

internal class RepetitionsAvailabilityCallback(
    private val callback: (Result<ResponseBody>) -> Unit,
    private val call: Call<ResponseBody>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
        } else {
            call.enqueue(RepetitionsResponseCallback(callback))
        }
    }
}
