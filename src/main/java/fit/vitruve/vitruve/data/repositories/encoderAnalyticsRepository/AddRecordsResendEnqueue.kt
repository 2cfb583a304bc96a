/*
 * Links the backend availability answer to the addRecords resend. The boolean chooses between
 * failing straight to the callback and sending the call, whose outcome AddRecordsResendCallback
 * maps.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import okhttp3.ResponseBody
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

/**
 * Enqueues only after a positive availability check; otherwise it reports BackendServerUnreachable
 * and returns.
 */
internal class AddRecordsResendEnqueue(
    private val callback: (Result<ResponseBody>) -> Unit,
    private val call: Call<ResponseBody>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if(!isAvailable) {
            callback(Result.failure(
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            ))
            // Without this return the call would also be enqueued, and the callback could run
            // twice.
            return
        }

        call.enqueue(AddRecordsResendCallback(callback))
    }
}
