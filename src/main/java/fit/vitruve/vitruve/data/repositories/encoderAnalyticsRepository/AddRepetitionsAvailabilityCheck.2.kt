package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import okhttp3.ResponseBody

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

/**
 * A function to call once its determined that a token exists. Will make sure the backend is
 * reachable before calling the API.
 */
internal class AddRepetitionsAvailabilityCheck(
    /**
     * Callback linked to the [DefaultEncoderAnalyticsRepository.addRepetitions] function
     * call. This CallBack will pass its [callback] forward if the request was successful or an error
     * occurred.
     */
    private val callback: (Result<Any?>) -> Unit,

    /**
     * The async retrofit call to enqueue once the backend is reachable.
     */
    private val call: Call<ResponseBody>,
) : (Boolean) -> Unit {
    /**
     * Will be called once the availability of the backend has been checked.
     * @param internetReachable is true only if the backend server is reachable.
     * If false, will stop the request.
     */
    override fun invoke(internetReachable: Boolean) {
        // If the backend is unreachable, a failure is reported and the call is never enqueued.
        if (!internetReachable) {
            return callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        }

        // The call is enqueued only after reachability is confirmed. Its result reaches the same
        // callback through the response mapper.
        call.enqueue(AddRepetitionsEnqueueCallback(callback))
    }
}
