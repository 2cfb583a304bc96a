/*
 * Gates the retried personal-record call on backend availability. When the check reports false,
 * the caller gets a BackendServerUnreachable connection error and the call is never sent.
 * Otherwise the call is enqueued with a response callback that turns its outcome into a Result.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.UserPersonalRecordValue

import retrofit2.Call

/**
 * Availability check callback for getUserPersonalRecordValue.
 */
class PersonalRecordRetryAvailabilityCheck(private val callback: (result: Result<UserPersonalRecordValue>) -> Unit, private val call: Call<UserPersonalRecordValue>) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }
        call.enqueue(PersonalRecordRetryResponseCallback(callback))
    }
}
