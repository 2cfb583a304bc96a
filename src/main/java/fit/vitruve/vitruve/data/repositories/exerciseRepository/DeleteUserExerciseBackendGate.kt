package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

/**
 * Enqueues the request with DeleteUserExerciseGatedCallback only when the backend reports available.
 * Otherwise callback gets BackendServerUnreachable.
 */
class DeleteUserExerciseBackendGate(private val callback: (Result<Unit>) -> Unit, private val call: Call<Unit>) : (Boolean) -> Unit {
    override fun invoke(backendStatus: Boolean) {
        if (!backendStatus){
            callback(Result.failure(NetworkServiceError.ConnectionError(
                ConnectionFailure.BackendServerUnreachable)))
            return
        }
        call.enqueue(DeleteUserExerciseGatedCallback(callback))
    }
}
