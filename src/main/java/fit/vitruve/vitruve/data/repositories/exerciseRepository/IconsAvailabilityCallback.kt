/*
 * Sends a prepared icons request only if the backend is reported reachable; otherwise it reports
 * BackendServerUnreachable and never enqueues the call.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseIconDto

import retrofit2.Call

class IconsAvailabilityCallback(
    private val callback: (Result<List<ExerciseIconDto>>) -> Unit,
    val call: Call<List<ExerciseIconDto>?>,
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }
        // IconsCallback turns the response into the single Result that the stored callback
        // receives.
        call.enqueue(
            IconsCallback(callback),
        )
    }
}
