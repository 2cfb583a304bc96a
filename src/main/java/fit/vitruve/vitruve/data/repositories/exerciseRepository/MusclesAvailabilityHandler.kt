/*
 * Takes a backend-availability flag and either fails the muscles request at once with a
 * server-unreachable connection error or enqueues the prepared call, handing its outcome to
 * MusclesResponseCallback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseMuscle
import retrofit2.Call

class MusclesAvailabilityHandler(
    private val callback: (Result<List<ExerciseMuscle>>) -> Unit,
    private val call: Call<List<ExerciseMuscle>>) : (Boolean) -> Unit
{
    override fun invoke(isAvailable: Boolean)
    {
        if (!isAvailable)
        {
            val error = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            // Returning here keeps the call from being enqueued, so the callback fires only once.
            return callback(Result.failure(error))
        }

        call.enqueue(MusclesResponseCallback(callback))
    }
}
