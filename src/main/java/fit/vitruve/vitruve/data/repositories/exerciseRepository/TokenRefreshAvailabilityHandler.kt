/*
 * Follows the same flow as AvailabilityCheckHandler, but is used by both token refresh handlers.
 * An unreachable backend yields a BackendServerUnreachable failure without sending the call. An
 * available one enqueues the call built with the refreshed token, and IconsResponseCallback maps
 * the result.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseIconDto
import retrofit2.Call

class TokenRefreshAvailabilityHandler(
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
