/*
 * Acts on the backend availability answer for a prepared addRepetitions call. If the backend is
 * unavailable, it reports BackendServerUnreachable without sending. If it is available, it
 * enqueues the call with RetryTokenCallback, which delivers the HTTP outcome to the same callback.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import okhttp3.ResponseBody
import retrofit2.Call

internal class RetryAvailabilityHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<ResponseBody>
) : (Boolean) -> Unit {

    override fun invoke(isAvailable: Boolean) {
        when {
            isAvailable.not() -> {
                val connectionFailure =
                    NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                callback(Result.failure(connectionFailure))
            }
            else -> RetryTokenCallback(callback = callback).let(call::enqueue)
        }
    }
}
