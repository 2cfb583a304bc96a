/*
 * Decides whether a prepared repetitions call may be sent, based on a backend availability answer.
 * A negative answer fails the caller at once with BackendServerUnreachable and the call is not
 * sent. A positive answer enqueues the call with RepetitionsRetryResponseCallback, which reports
 * the outcome.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import okhttp3.ResponseBody

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

internal class RepetitionsRetryAvailabilityCallback(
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
            call.enqueue(RepetitionsRetryResponseCallback(callback))
        }
    }
}
