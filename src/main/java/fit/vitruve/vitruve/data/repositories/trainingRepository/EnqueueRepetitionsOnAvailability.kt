/*
 * Turns a backend availability answer into either an immediate unreachable-server failure or an
 * enqueued repetitions call whose response is handled by RepetitionsResponseCallback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.RepetitionDto

import retrofit2.Call

class EnqueueRepetitionsOnAvailability(private val callback: (Result<List<RepetitionDto>>) -> Unit,
    private val call: Call<List<RepetitionDto>>
): (Boolean) -> Unit{

        override fun invoke(available: Boolean) {
            // When the backend is unavailable the call is never enqueued, and the callback gets
            // BackendServerUnreachable exactly once.
            if (!available){
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                return
            }

            call.enqueue(RepetitionsResponseCallback(callback))
        }
}
