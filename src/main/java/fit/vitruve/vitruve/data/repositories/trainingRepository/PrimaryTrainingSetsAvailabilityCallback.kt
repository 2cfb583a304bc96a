package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

/**
 * Callback for handling availability checks before sending training sets.
 *
 * If the server is unavailable, the provided [callback] is invoked with a failure result,
 * and the network request is not performed. If the server is available, the provided [call] is
 * executed asynchronously.
 *
 * @constructor creates a new [PrimaryTrainingSetsAvailabilityCallback]
 *
 * @property callback A lambda function to invoke with the result of the operation (success or failure).
 * @property call The call to the server to execute if the server is available.
 *
 */
internal class PrimaryTrainingSetsAvailabilityCallback(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit?>,
) : (Boolean) -> Unit {
    /**
     * Must be invoked at most once, because Retrofit rejects a second enqueue of the same call.
     */
    override fun invoke(result: Boolean) {
        if (result) {
            // Success is reported by the response callback, so nothing is reported here on true.
            call.enqueue(PrimaryTrainingSetsResponseCallback(callback))
        } else {
            // No request is sent when the backend is reported unreachable.
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        }
    }
}
