/*
 * Receives the backend availability answer. When the backend is down, it fails fast with
 * BackendServerUnreachable and sends nothing. Otherwise it enqueues the prepared call, so
 * LastThreeRepetitionsCallback delivers the outcome to the callback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.RepetitionDto

import retrofit2.Call

class LastThreeRepetitionsEnqueueLambda(
    private val callback: (Result<List<RepetitionDto>>) -> Unit ,
    private val call: Call<List<RepetitionDto>>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        } else {
            call.enqueue(LastThreeRepetitionsCallback(callback))
        }
    }

}
