/*
 * Receives the outcome of a backend availability check for a single-training request. When the
 * backend is reachable, it enqueues the prepared Retrofit call with a TrainingEnqueueCallback that
 * carries the callback, the shared call reference, the repository, the token and the training id.
 * Otherwise it builds a ConnectionError with BackendServerUnreachable and sorts it as a failure.
 * Unauthorized errors and 5xx InvalidResponse errors call refreshToken and hand the retry to
 * TrainingRetryAfterRefresh. Every other error goes straight to the callback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import kotlin.jvm.internal.Ref

import retrofit2.Call

internal class TrainingAvailabilityHandler(
    private val call: Call<TrainingDto>,
    private val callback: (Result<TrainingDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<TrainingDto>?>,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String
) : (Boolean) -> Unit {
    /**
     * isAvailable comes from the availability check, and each branch either reports through the
     * callback or hands that duty on to another handler.
     */
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            val result = Result.failure<TrainingDto>(
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            )
            result.onSuccess { callback(Result.success(it)) }
            result.onFailure { error ->
                when (error) {
                    is NetworkServiceError.InvalidResponse, is AuthenticationError.Unauthorized -> {
                        // httpCode is null for Unauthorized, so only InvalidResponse supplies a
                        // status. For example, InvalidResponse with 503 sets isServerError, with
                        // 401 it sets isUnauthorized, and with 404 it sets neither, so the error
                        // is passed to the callback.
                        val httpCode = (error as? NetworkServiceError.InvalidResponse)?.httpCode
                        val isUnauthorized = error is AuthenticationError.Unauthorized || httpCode == 401
                        val isServerError = httpCode != null && httpCode in 500..599

                        // Unauthorized and server errors refresh the token and retry the request
                        if (isUnauthorized || isServerError) {
                            // TrainingRetryAfterRefresh gets the original error, token and
                            // training id so that it can either retry or report that error once
                            // the refresh finishes.
                            getInjected<FirebaseAuthenticationDataSource>().refreshToken(
                                true,
                                TrainingRetryAfterRefresh(
                                    callback = callback,
                                    callRef = callRef,
                                    error = error,
                                    repository = repository,
                                    token = token,
                                    trainingId = trainingId
                                )
                            )
                        } else {
                            callback(Result.failure(error))
                        }
                    }

                    else -> callback(Result.failure(error))
                }
            }
        } else {
            // callRef is passed on so that later stages can replace the call held in the shared
            // reference.
            call.enqueue(
                TrainingEnqueueCallback(
                    callback = callback,
                    callRef = callRef,
                    repository = repository,
                    token = token,
                    trainingId = trainingId
                )
            )
        }
    }
}
