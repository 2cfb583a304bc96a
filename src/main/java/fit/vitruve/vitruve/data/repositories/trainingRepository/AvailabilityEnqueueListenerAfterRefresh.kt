/*
 * Works the same way as the plain availability listener but for the post-refresh path. When the
 * availability flag is true, it enqueues the stored call with a RecordValueCallbackAfterRefresh,
 * which reports to the shared callback. When it is false, it reports BackendServerUnreachable.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.UserPersonalRecordValue

import retrofit2.Call

class AvailabilityEnqueueListenerAfterRefresh(
    private val callback: (Result<UserPersonalRecordValue>) -> Unit,
    private val call: Call<UserPersonalRecordValue>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            return callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
        } else {
            val loggerCallback =
                RecordValueCallbackAfterRefresh(
                    callback = callback
                )
            // Enqueuing is asynchronous, so the result reaches the callback later through
            // Retrofit.
            call.enqueue(loggerCallback)
        }
    }
}
