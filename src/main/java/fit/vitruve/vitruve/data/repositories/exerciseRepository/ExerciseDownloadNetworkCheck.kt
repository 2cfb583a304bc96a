package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

/**
 * Enqueues the API call for exercise download once the backend is known to be available.
 */
class ExerciseDownloadNetworkCheck(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>
) : (Boolean) -> Unit {
    /**
     * False reports the backend as unreachable and enqueues nothing. True enqueues the call, and
     * ExerciseDownloadCallback delivers its result.
     */
    override fun invoke(networkAvailable: Boolean) {
        if (!networkAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }

        call.enqueue(ExerciseDownloadCallback(callback))
    }
}
