/*
 * Reacts to a backend-availability answer. When true, it enqueues the prepared update call with an
 * UpdateExerciseResponseCallback, which delivers the result to callback. When false, it reports
 * BackendServerUnreachable and never enqueues the call.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import retrofit2.Call

class UpdateExerciseAvailabilityCheck(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val call: Call<ExerciseDto>
): (Boolean) -> Unit {

    override fun invoke(available: Boolean) {
        when (available) {
            true -> call.enqueue(UpdateExerciseResponseCallback(callback))
            false -> callback(
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.BackendServerUnreachable
                ).asFailure()
            )
        }
    }

}
