package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import okhttp3.ResponseBody

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import kotlin.Result

import retrofit2.Call

/**
 * Availability callback for a rebuilt call. When the backend is reachable it enqueues call once.
 * Otherwise it reports BackendServerUnreachable and call is never sent.
 */
class AddRepetitionsAvailabilityHandler(
    private val callback: (Result<ResponseBody>) -> Unit,
    private val call: Call<ResponseBody>
) : (Boolean) -> Unit {

    override fun invoke(isAvailable: Boolean) {
        // Before the call to send repetitions is retried, checking the availability of backend service
        if (!isAvailable) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                )
            )
            return
        }

        // Retry the call to send repetitions
        call.enqueue(RepetitionsResponseCallback(callback))
    }
}
