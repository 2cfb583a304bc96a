/*
 * Sends the delete-trainings request only when the backend has been reported available. If the
 * backend is unreachable, the callback gets a BackendServerUnreachable connection error and the
 * call is never enqueued. Otherwise the call is enqueued, and a DeleteTrainingsCallback passes the
 * outcome to the same callback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

internal class DeleteTrainingsAvailabilityHandler(
    val callback: (Result<Any?>) -> Unit,
    val call: Call<Unit>
) : (Boolean) -> Unit {

    override fun invoke(isBackendAvailable: Boolean) {
        if (!isBackendAvailable) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                )
            )
        } else {
            call.enqueue(
                DeleteTrainingsCallback(
                    callback = callback
                )
            )
        }
    }
}
