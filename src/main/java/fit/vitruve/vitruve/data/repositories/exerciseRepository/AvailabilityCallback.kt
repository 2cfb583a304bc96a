/*
 * Gates an exercise request on backend availability. Invoked with false, it reports
 * BackendServerUnreachable to the callback and never enqueues the call. Invoked with true, it
 * enqueues the call and passes the same callback to TrainingHistoryExercisesCallback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import retrofit2.Call

class AvailabilityCallback(
    private val callback: (Result<Any>) -> Unit,
    private val call: Call<List<ExerciseDto>>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            val error =
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            callback(Result.failure(error))
            return
        }
        call.enqueue(TrainingHistoryExercisesCallback(callback))
    }
}
