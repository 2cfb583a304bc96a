/*
 * Checks backend availability for a retried personal-record request. An unavailable backend fails
 * the callback with BackendServerUnreachable; otherwise the call is enqueued with
 * RetriedPersonalRecordResponseCallback, which delivers the outcome.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.UserPersonalRecordValue
import retrofit2.Call

class RetriedPersonalRecordAvailabilityHandler(
    private val callback: (Result<UserPersonalRecordValue>) -> Unit,
    private val call: Call<UserPersonalRecordValue>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        // Returning here keeps a call bound for an unreachable backend from ever being enqueued.
        if (!isAvailable) return callback(
            Result.failure(
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            )
        )

        call.enqueue(RetriedPersonalRecordResponseCallback(callback))
    }

}
