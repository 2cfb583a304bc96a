/*
 * Gates the edit call on backend reachability. When invoked with false, it reports
 * BackendServerUnreachable without sending anything; otherwise it enqueues the call and lets
 * EditCustomExerciseCallback translate the reply.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import retrofit2.Call

internal class EditCustomExerciseEnqueueLambda(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val call: Call<ExerciseDto>
) : (Boolean) -> Unit {

    override fun invoke(online: Boolean) {
        if (!online) {
            callback.invoke(
                Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                )
            )
            return
        }
        // enqueue is asynchronous, so the callback runs later, once Retrofit delivers the reply or
        // failure.
        call.enqueue(EditCustomExerciseCallback(callback))
    }
}
