/*
 * Reacts to a server availability check for a personal record request. When the server is
 * unreachable it fails the callback with a backend-unreachable error; otherwise it enqueues the
 * call.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.UserPersonalRecordValue
import retrofit2.Call

class AvailabilityCheckCallback(
    private val callback: PersonalRecordCallback,
    private val call: Call<UserPersonalRecordValue>
) : (Boolean) -> Unit {

    override fun invoke(isServerAvailable: Boolean) {
        if (!isServerAvailable) {
            callback(Result.failure(
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            ))
        } else {
            val response = UserPersonalRecordResponseCallback(callback)
            // The callback is answered later by the response handler once the call completes.
            call.enqueue(response)
        }
    }
}
