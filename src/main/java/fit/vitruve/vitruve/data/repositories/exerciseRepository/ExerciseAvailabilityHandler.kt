package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import retrofit2.Call

/**
 * Receives the result of the backend availability check. The call is sent only when that result is
 * true.
 */
internal class ExerciseAvailabilityHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val call: Call<ExerciseDto>
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        // The service may be online from an internet standpoint, but the specific backend server being contacted
        // might not be reachable (server crash, scheduled downtime...)

        if (available) call.enqueue(ExerciseResponseCallback(callback)) else {
            // When the backend is unreachable, the request fails without ever being sent.
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        }
    }
}
