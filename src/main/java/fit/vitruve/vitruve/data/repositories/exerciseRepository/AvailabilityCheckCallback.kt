/*
 * Gates a held Retrofit call on a backend availability result: false fails the callback with
 * BackendServerUnreachable, and true enqueues the call with ExerciseHistoryCallback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import retrofit2.Call

class AvailabilityCheckCallback(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val call: Call<List<ExerciseDto>>
) : (Boolean) -> Unit {

    override fun invoke(available: Boolean) {
        when {
            !available -> callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                )
            )

            else -> {
                 // Only this branch sends the request; when availability is false, the call is
                 // never enqueued.
                 call.enqueue(
                     ExerciseHistoryCallback(callback)
                 )
            }
        }
    }
}
