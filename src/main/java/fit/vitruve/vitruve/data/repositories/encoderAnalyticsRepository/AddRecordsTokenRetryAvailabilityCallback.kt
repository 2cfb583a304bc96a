/*
 * Continuation given to AvailabilityRepository.isAvailable after a token retry; it decides whether
 * the prepared add-records call is sent.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import okhttp3.ResponseBody
import retrofit2.Call
import kotlin.Result

class AddRecordsTokenRetryAvailabilityCallback(
    private val callback: (Result<ResponseBody>) -> Unit,
    private val call: Call<ResponseBody>
) : (Boolean) -> Unit
{
    override fun invoke(isAvailable: Boolean)
    {
        // False reports BackendServerUnreachable immediately without sending anything; true
        // enqueues the call and lets AddRecordsTokenRetryResponseCallback deliver the reply.
        if (!isAvailable) {
            val networkServiceError = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            callback(Result.failure(networkServiceError))
        } else
            call.enqueue(AddRecordsTokenRetryResponseCallback(callback))
    }
}
