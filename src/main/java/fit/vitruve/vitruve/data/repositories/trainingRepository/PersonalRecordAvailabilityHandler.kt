/*
 * Gates a prepared personal-record request on whether the backend is available. Given that flag,
 * it either fails the callback at once or enqueues the call with a PersonalRecordResponseCallback,
 * which delivers the outcome.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.UserPersonalRecordValue
import retrofit2.Call

class PersonalRecordAvailabilityHandler(
    private val callback: (Result<UserPersonalRecordValue>) -> Unit,
    private val call: Call<UserPersonalRecordValue>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        // The early return means the call is never enqueued while the backend is reported
        // unreachable.
        if (!isAvailable) return callback(
            Result.failure(
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            )
        )

        call.enqueue(PersonalRecordResponseCallback(callback))
    }
}
