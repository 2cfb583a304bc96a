/*
 * Turns a backend availability check into the next step of an exercise request: an unreachable
 * backend fails the caller's callback at once, otherwise the prepared call is enqueued with
 * ExerciseResponseCallback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import retrofit2.Call

class ExerciseAvailabilityCallback(private val callback: (Result<ExerciseDto>) -> Unit, private val call: Call<ExerciseDto>): Function1<Boolean, Unit> {

    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        } else {
            call.enqueue(ExerciseResponseCallback(callback))
        }
    }
}
