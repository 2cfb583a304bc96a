package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseIconDto
import retrofit2.Call

/**
 * The notification for the result of a backend availability check
 * made before sending a request
 *
 * @property callback the final callback
 * @property call the request to enqueue once the backend is available
 */
internal class AvailabilityCheckHandler(
    private val callback: (Result<List<ExerciseIconDto>>) -> Unit,
    private val call: Call<List<ExerciseIconDto>>,
) : (Boolean) -> Unit {
    /**
     * The notification for the result of the availability check
     *
     * @param result `true` if the backend is available, `false` otherwise
     */
    override fun invoke(result: Boolean) = when (result) {
        // The request is sent only after the backend reports it is available. Its response goes
        // through IconsResponseCallback with the same final callback.
        true -> {
            call.enqueue(IconsResponseCallback(callback))
        }
        // When the backend is unreachable, the request fails without ever being enqueued.
        false -> callback(
            Result.failure(
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.BackendServerUnreachable
                )
            )
        )
    }
}
