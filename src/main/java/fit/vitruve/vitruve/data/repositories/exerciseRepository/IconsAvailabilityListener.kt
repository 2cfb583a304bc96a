/*
 * Turns a backend reachability answer into the icons request's first step: unreachable reports
 * BackendServerUnreachable to the callback, reachable enqueues the prepared call with an
 * IconsResponseCallback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseIconDto

import retrofit2.Call

class IconsAvailabilityListener(
    private val callback: (Result<List<ExerciseIconDto>>) -> Unit,
    private val call: Call<List<ExerciseIconDto>>,
) : (Boolean) -> Unit {

    override fun invoke(isReachable: Boolean) {
        // When the backend is unreachable the call is never enqueued or executed.
        if (!isReachable) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
        } else {
            call.enqueue(IconsResponseCallback(callback))
        }
    }
}
