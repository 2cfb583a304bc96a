/*
 * Gates an exercise update on backend reachability. When the backend is unreachable, the caller
 * gets an error at once and the request is never sent. Otherwise the call is queued with an
 * UpdateExerciseCallback that passes its result on to the same callback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import retrofit2.Call

// Internal network check helper class
internal class UpdateExerciseNetworkCheck(
    private val callback: (Result<Any?>) -> Unit,
    private val call: Call<ExerciseDto>
) : (Boolean) -> Unit {
    override fun invoke(isNetworkAvailable: Boolean) {
        if (!isNetworkAvailable) {
            callback(
                Result.failure<Unit>(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
            // Returning here means the call is never queued after the failure has been delivered.
            return
        }
        // Backend is reachable, execute the call
        val responseCallback = UpdateExerciseCallback(
            callback = callback
        )
        // The call is queued on Retrofit's own executor, so the result arrives later and through
        // the callback only.
        call.enqueue(responseCallback)
    }
}
