/*
 * Runs once the backend availability check answers. If the backend is unreachable, it reports
 * BackendServerUnreachable and sends nothing. Otherwise it enqueues the prepared call with
 * AddRecordsAfterRefreshCallback handling the result.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import okhttp3.ResponseBody
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

internal class AddRecordsAfterRefreshEnqueue(
    private val callback: (Result<ResponseBody>) -> Unit,
    private val call: Call<ResponseBody>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if(!isAvailable) {
            callback(Result.failure(
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            ))
            return
        }

        call.enqueue(AddRecordsAfterRefreshCallback(callback))
    }
}
