/*
 * Receives the availability result for the last-three-repetitions request. When the backend is
 * unreachable, it reports a BackendServerUnreachable connection error without sending the call.
 * Otherwise it enqueues the call with a LastThreeResponseCallback, which delivers the parsed
 * outcome to the same caller callback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.RepetitionDto
import retrofit2.Call

class LastThreeAvailabilityCallback (
    private val callback: (result: Result<List<RepetitionDto>>) -> Unit,
    private val call: Call<List<RepetitionDto>>,
): (Boolean) -> Unit {


    override fun invoke(isOnline: Boolean) {
        if (!isOnline) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
            return
        }
        val callback = LastThreeResponseCallback(callback)
        call.enqueue(callback)
    }
}
