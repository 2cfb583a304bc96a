/*
 * Same reachability gate as DeleteTrainingsAvailabilityResult, but when the backend is reachable
 * the call is enqueued with DeleteTrainingsCallback, which only maps the response into the
 * callback's Result and starts no further retry.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

class DeleteTrainingsRefreshedAvailabilityResult(
    private val call: Call<Unit>,
    private val callback: (Result<Unit>) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(serverAvailable: Boolean) {
        if (!serverAvailable) callback(
            Result.failure(
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.BackendServerUnreachable
                )
            )
        )
        else call.enqueue(DeleteTrainingsCallback(callback = callback))
    }
}
