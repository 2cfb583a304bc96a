/*
 * Continues an exercise fetch once backend availability is known. An unreachable backend fails the
 * callback with a connection error; otherwise the prepared call is sent, with its result mapped to
 * a Result.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import retrofit2.Call

class AvailabilityHandler(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val call: Call<List<ExerciseDto>>
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
        } else {
            // Enqueue is asynchronous, so the callback runs later, from the response callback.
            call.enqueue(ExercisesResponseCallback(callback))
        }
    }
}
