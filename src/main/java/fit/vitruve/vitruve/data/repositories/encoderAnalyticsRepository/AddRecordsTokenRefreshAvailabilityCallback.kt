/*
 * Acts as the continuation handed to AvailabilityRepository.isAvailable after a token refresh,
 * deciding whether the prepared add-records call is sent.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import okhttp3.ResponseBody
import retrofit2.Call
import kotlin.Result

class AddRecordsTokenRefreshAvailabilityCallback(
    private val callback: (Result<ResponseBody>) -> Unit,
    private val call: Call<ResponseBody>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        // If the backend is unreachable, the call is never enqueued and the caller gets
        // BackendServerUnreachable at once; otherwise the response callback delivers the outcome
        // later.
        if (!isAvailable) {
            val networkServiceError = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            callback(Result.failure(networkServiceError))
        } else
            call.enqueue(
                AddRecordsTokenRefreshResponseCallback(
                    callback
                )
            )
    }
}
