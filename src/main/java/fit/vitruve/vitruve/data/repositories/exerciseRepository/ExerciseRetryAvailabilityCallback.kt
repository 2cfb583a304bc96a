/*
 * Gates the retry path of an exercise request: when the backend check reports it unavailable, the
 * callback fails with BackendServerUnreachable; otherwise the call is enqueued with
 * ExerciseRetryResponseCallback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import retrofit2.Call

class ExerciseRetryAvailabilityCallback(private val callback: (Result<ExerciseDto>) -> Unit, private val call: Call<ExerciseDto>): Function1<Boolean, Unit> {

    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        } else {
            call.enqueue(ExerciseRetryResponseCallback(callback))
        }
    }
}
