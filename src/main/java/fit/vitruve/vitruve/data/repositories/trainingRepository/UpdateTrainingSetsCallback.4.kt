/*
 * Acts as the step between a reachability check and a training-set update request. Given whether
 * the backend server answered, it either reports a connection failure to the caller or sends the
 * prepared Retrofit call. The data it was built with is handed to
 * UpdateTrainingSetsResponseCallback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.UpdateTrainingSetsDto

import kotlin.jvm.internal.Ref

import retrofit2.Call

// Enqueues the update request once the backend is known to be reachable.
class UpdateTrainingSetsCallback(
    val call: Call<Unit>,
    val callback: (Result<Unit>) -> Unit,
    val callRef: Ref.ObjectRef<*>,
    val repository: DefaultTrainingRepository,
    val token: String,
    val trainingId: String,
    val updatedTrainingSetsData: UpdateTrainingSetsDto
): Function1<Boolean, Unit> {
    override fun invoke(isServerReachable: Boolean) {
        // An unreachable server ends the request here as a failure, without sending the call.
        if (!isServerReachable) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )

            // Returning keeps the call from being enqueued after the failure has already reached
            // the callback.
            return
        }

        // Retrofit's enqueue sends the request asynchronously. The response callback gets the same
        // callback and request data, so the result reaches the original caller.
        call.enqueue(
            UpdateTrainingSetsResponseCallback(
                callback,
                callRef,
                repository,
                token,
                trainingId,
                updatedTrainingSetsData
            )
        )
    }
}
