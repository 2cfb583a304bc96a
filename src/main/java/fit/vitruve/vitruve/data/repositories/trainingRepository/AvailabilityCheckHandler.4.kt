/*
 * Sends a prepared repetitions request only when the availability check passes. If the server is
 * reported unreachable, the callback gets a BackendServerUnreachable failure and the call is never
 * sent.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.RepetitionDto

import retrofit2.Call

class AvailabilityCheckHandler(
    private val callback: (Result<List<RepetitionDto>>) -> Unit,
    private val repetitionsCall: Call<List<RepetitionDto>>
) : (Boolean) -> Unit {
    override fun invoke(isServerAvailable: Boolean) {
        if (!isServerAvailable) {
            return callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
        }

        val callback = RepetitionsCallback(this.callback)
        // A Retrofit Call can be enqueued only once, so each handler needs its own fresh call.
        this.repetitionsCall.enqueue(callback)
    }
}
