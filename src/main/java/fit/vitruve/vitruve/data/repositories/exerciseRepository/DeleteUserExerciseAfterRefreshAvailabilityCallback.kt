/*
 * Gates a retried delete-exercise call on backend reachability: it is invoked with a flag and
 * either enqueues the prepared call or fails the caller without sending anything.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

class DeleteUserExerciseAfterRefreshAvailabilityCallback(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>
) :
    Function1<Boolean, Unit> {
    override fun invoke(isAvailable: Boolean) {
        if (isAvailable) {
            call.enqueue(DeleteUserExerciseAfterRefreshCallback(callback))
        } else {
            // When the host is unavailable, the caller gets BackendServerUnreachable and no
            // request is made.
            val exception = NetworkServiceError.ConnectionError(
                ConnectionFailure.BackendServerUnreachable
            )
            callback(Result.failure(exception))
        }
    }
}
