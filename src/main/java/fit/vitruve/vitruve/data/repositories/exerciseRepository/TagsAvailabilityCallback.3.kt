package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseTag

import retrofit2.Call

/**
 * Defines the behavior on whether the backend connection is available.
 * @property callback Callback that holds the result of the service call.
 * @property call Call to the backend.
 */
class TagsAvailabilityCallback(
    private val callback: (Result<ExerciseTag>) -> Unit,
    private val call: Call<ExerciseTag>
): (Boolean) -> Unit {

    /**
     * The call is only enqueued when the backend is reachable. Otherwise it is never sent, and the
     * callback receives BackendServerUnreachable.
     */
    override fun invoke(available: Boolean) {
        when (available) {
            false -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            }
            else -> call.enqueue(ExerciseTagCallback(callback))
        }
    }
}
