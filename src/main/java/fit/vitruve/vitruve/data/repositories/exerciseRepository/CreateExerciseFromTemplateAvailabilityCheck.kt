/*
 * Waits for the backend availability answer: if the backend is unreachable the callback fails at
 * once and the call is never sent, otherwise the prepared call is enqueued with
 * CreateExerciseFromTemplateCallback to map its reply.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import retrofit2.Call

class CreateExerciseFromTemplateAvailabilityCheck(private val callback: (Result<ExerciseDto>) -> Unit, private val call: Call<ExerciseDto>) : (Boolean) -> Unit {

    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        else call.enqueue(CreateExerciseFromTemplateCallback(callback))
    }

}
