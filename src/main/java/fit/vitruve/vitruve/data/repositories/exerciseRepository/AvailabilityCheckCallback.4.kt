/*
 * Acts on the answer of a backend availability check: when the backend is unreachable it fails the
 * callback with a connection error, otherwise it sends the prepared muscles request.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseMuscle
import retrofit2.Call

class AvailabilityCheckCallback(
    private val callback: (Result<List<ExerciseMuscle>>) -> Unit,
    private val call: Call<List<ExerciseMuscle>>
) : (Boolean) -> Unit {

    override fun invoke(available: Boolean) { when {
        !available -> {
            val networkError = NetworkServiceError.ConnectionError(
                connectionFailure = ConnectionFailure.BackendServerUnreachable
            )

            callback(Result.failure(networkError))
        }
        else -> call.enqueue(MusclesResponseCallback(callback))
    } }
}
