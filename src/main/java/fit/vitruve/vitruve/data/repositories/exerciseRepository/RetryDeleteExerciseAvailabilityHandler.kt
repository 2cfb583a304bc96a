/*
 * Gates a prepared delete-exercise retry call on the backend availability check: when the backend
 * is unavailable it fails with BackendServerUnreachable, otherwise it enqueues the call with
 * RetryDeleteExerciseCallback, which delivers the result.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

class RetryDeleteExerciseAvailabilityHandler(
    private val callback: ((Result<Unit>) -> Unit),
    private val call: Call<Unit?>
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
            call.enqueue(RetryDeleteExerciseCallback(callback))
        }
    }
}
