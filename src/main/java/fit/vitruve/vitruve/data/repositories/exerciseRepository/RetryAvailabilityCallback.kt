/*
 * Works the same way as AvailabilityCallback but on the retry path. False reports
 * BackendServerUnreachable without sending; true enqueues the call, so ExerciseListCallback maps
 * the response into the same callback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import retrofit2.Call

class RetryAvailabilityCallback(
    private val callback: (Result<Any>) -> Unit,
    private val call: Call<List<ExerciseDto>>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            val error =
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            callback(Result.failure(error))
            return
        }
        call.enqueue(ExerciseListCallback(callback))
    }
}
