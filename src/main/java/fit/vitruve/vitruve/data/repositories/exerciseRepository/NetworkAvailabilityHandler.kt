/*
 * Takes the backend reachability result and either fails the exercise request with
 * BackendServerUnreachable or enqueues the prepared call, whose reply ExerciseResponseCallback
 * turns into the Result.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import retrofit2.Call

class NetworkAvailabilityHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val exerciseCall: Call<ExerciseDto>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(
                ConnectionFailure.BackendServerUnreachable
            )))
        } else {
            // The call is sent only after a positive check.
            exerciseCall.enqueue(ExerciseResponseCallback(callback))
        }
    }
}
