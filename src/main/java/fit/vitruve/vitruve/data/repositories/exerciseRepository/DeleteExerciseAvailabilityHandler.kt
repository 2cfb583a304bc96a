/*
 * Gates a prepared delete-exercise call on a backend availability check: when the backend is
 * unavailable the callback gets a BackendServerUnreachable connection error, otherwise the call is
 * enqueued with DeleteExerciseCallback, which delivers the result.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

class DeleteExerciseAvailabilityHandler(
    private val callback: ((Result<Unit>) -> Unit),
    private val call: Call<Unit>
) : (Boolean) -> Unit {

    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
        } else {
            call.enqueue(DeleteExerciseCallback(callback))
        }
    }
}
