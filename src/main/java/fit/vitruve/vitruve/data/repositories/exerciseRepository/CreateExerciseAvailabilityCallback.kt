package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

/**
 * Callback for creating an exercise after checking backend availability.
 *
 * @property call The Retrofit call for creating the exercise.
 * @property callback The final callback to handle the result.
 */
class CreateExerciseAvailabilityCallback(
    private val callback: (Result<Any?>) -> Unit,
    private val call: Call<ExerciseDto>
) : (Boolean) -> Unit {

    /**
     * Invokes the callback based on the backend server availability.
     *
     * @param isAvailable Indicates whether the backend server is available.
     */
    override fun invoke(isAvailable: Boolean) {
        // When the backend is reported unreachable, the call is never enqueued, so no request is
        // sent and the callback receives BackendServerUnreachable exactly once.
        if (!isAvailable) {
            callback(Result.failure(
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.BackendServerUnreachable
                )
            ))
        } else {
            // If the server is available, proceed with the API call
            call.enqueue(CreateExerciseCallback(callback))
        }
    }
}
