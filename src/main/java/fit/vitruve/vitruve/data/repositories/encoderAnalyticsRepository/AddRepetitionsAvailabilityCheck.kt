/*
 * Serves as the Boolean continuation of an availability check. On false it reports the backend as
 * unreachable; on true it enqueues the pending call, and AddRepetitionsEnqueueCallback delivers
 * the result.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import okhttp3.ResponseBody
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

internal class AddRepetitionsAvailabilityCheck(
    val callback: (Result<Any>) -> Unit,
    val pendingCall: Call<*>
) : (Boolean) -> Unit {
    override fun invoke(vitruveStatus: Boolean) {
        if (!vitruveStatus) {
            val error = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            this.callback(Result.failure<ResponseBody>(error))
        } else {
            // The unchecked cast requires the pending call to produce a ResponseBody.
            @Suppress("UNCHECKED_CAST")
            val call = pendingCall as Call<ResponseBody>
            call.enqueue(AddRepetitionsEnqueueCallback(callback))
        }
    }
}
