/*
 * Gate run with the backend availability result: if the backend is reported down, the callback
 * gets BackendServerUnreachable and nothing is sent; otherwise the delete call is enqueued with
 * DeleteUserExerciseCallback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

class DeleteUserExerciseBackendCheck(private val callback: (Result<Unit>) -> Unit, private val call: Call<Unit>) : (Boolean) -> Unit {
    override fun invoke(backendStatus: Boolean) {
        if (!backendStatus){
            callback(Result.failure(NetworkServiceError.ConnectionError(
                ConnectionFailure.BackendServerUnreachable)))
            return
        }
        call.enqueue(DeleteUserExerciseCallback(callback))
    }
}
