package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import retrofit2.Call

/**
 * Same as ExerciseAvailabilityHandler, but replies are handled by RetriedExerciseResponseCallback.
 */
internal class RetriedExerciseAvailabilityHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val call: Call<ExerciseDto>
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        // The service may be online from an internet standpoint, but the specific backend server being contacted
        // might not be reachable (server crash, scheduled downtime...)

        if (available) call.enqueue(RetriedExerciseResponseCallback(callback)) else {
            // When the backend is unreachable, the re-sent request fails without ever being
            // enqueued.
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        }
    }
}
