/*
 * Gates a prepared personal-record request on a backend availability answer. When the answer is
 * false, the callback receives a BackendServerUnreachable connection error and the call is never
 * sent. When it is true, the call is enqueued with PersonalRecordCallback, which reports the
 * outcome.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.UserPersonalRecordValue
import retrofit2.Call

class PersonalRecordAvailabilityCheck(
    private val callback: (Result<UserPersonalRecordValue>) -> Unit,
    private val call: Call<UserPersonalRecordValue>): (Boolean) -> Unit {

    override fun invoke(available: Boolean) {
        if (!available) {
            callback(
                Result.failure<UserPersonalRecordValue>(
                    NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        } else {
            call.enqueue(PersonalRecordCallback(callback))
        }
    }
}
