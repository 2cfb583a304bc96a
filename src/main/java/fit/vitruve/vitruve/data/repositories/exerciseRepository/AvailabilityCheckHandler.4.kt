/*
 * Handles the result of a backend availability check for an exercise icons request. If the backend
 * is reported unreachable, the callback gets a BackendServerUnreachable connection failure and the
 * prepared call is never sent. Otherwise the call is enqueued and IconsResponseCallback maps its
 * outcome.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseIconDto
import retrofit2.Call

class AvailabilityCheckHandler(
    private val callback: (Result<List<ExerciseIconDto>>) -> Unit,
    private val call: Call<List<ExerciseIconDto>>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
            return
        }
        call.enqueue(IconsResponseCallback(callback))
    }
}
