/*
 * Like the initial availability gate, decides whether to send a refreshed personal-record call. An
 * unavailable backend yields a BackendServerUnreachable connection error and nothing is sent. An
 * available one enqueues the call with RefreshedPersonalRecordCallback, which reports the result.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.UserPersonalRecordValue
import retrofit2.Call

class RefreshedAvailabilityCheck(
    private val callback: (Result<UserPersonalRecordValue>) -> Unit,
    private val call: Call<UserPersonalRecordValue>): (Boolean) -> Unit {

    override fun invoke(available: Boolean) {
        if (!available) {
            callback(
                Result.failure<UserPersonalRecordValue>(
                    NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        } else {
            call.enqueue(RefreshedPersonalRecordCallback(callback))
        }
    }
}
