/*
 * Gates a prepared exercise-list request on backend reachability: given the availability answer,
 * it either reports an unreachable-server connection failure to the callback or enqueues the call
 * so that ExercisesResponseCallback turns the response into a Result.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import kotlin.Result

import retrofit2.Call

class AvailabilityCheckHandler(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val call: Call<List<ExerciseDto>>
) : (Boolean) -> Unit {

    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }
        call.enqueue(ExercisesResponseCallback(callback))
    }
}
