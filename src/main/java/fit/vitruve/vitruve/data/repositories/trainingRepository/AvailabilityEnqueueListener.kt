/*
 * Gates one record-value request on backend availability. It is invoked with the availability flag
 * and either reports the backend as unreachable or enqueues the stored call with a
 * RecordValueCallback, which later delivers the parsed outcome to the same callback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.UserPersonalRecordValue

import retrofit2.Call

class AvailabilityEnqueueListener(
    private val callback: (Result<UserPersonalRecordValue>) -> Unit,
    private val call: Call<UserPersonalRecordValue>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            // In this case the stored call is never enqueued, so no request goes out.
            return callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
        } else {
            val recordValueCallback =
                RecordValueCallback(callback = callback)
            call.enqueue(recordValueCallback)
        }
    }
}
