/*
 * Acts as the availability continuation for saving an encoder. When the backend is reachable it
 * enqueues the create call with EncoderSaveCallback, passing along callRef, the repository, the
 * token and the entity. When it is not, it wraps a BackendServerUnreachable error in a Result and
 * routes it. That routing either reports the error or asks FirebaseAuthenticationDataSource to
 * refresh the token, handing the original error to CreateDeviceAfterTokenRefresh.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import kotlin.jvm.internal.Ref
import retrofit2.Call

internal class ConnectionCheckHandler(
    private val call: Call<EncoderEntity>,
    private val callback: (Result<EncoderEntity>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<EncoderEntity>?>,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderEntity: EncoderEntity
) : (Boolean) -> Unit {
    /**
     * If the backend is available, the call is enqueued with EncoderSaveCallback. Otherwise the
     * failure goes through the same error routing used for responses.
     */
    override fun invoke(available: Boolean) {
        if (!available) {
            val throwable = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            Result.failure<EncoderEntity>(throwable).onSuccess { entity ->
                callback(
                    Result.success(
                        entity
                    )
                )
            }.onFailure { error ->
                when (error) {
                    is AuthenticationError.Unauthorized, is NetworkServiceError.InvalidResponse -> {
                        // Unauthorized, HTTP 401 and server errors trigger a token refresh
                        if (error !is AuthenticationError.Unauthorized &&
                            ((error is NetworkServiceError.InvalidResponse && error.httpCode != 401) &&
                                    ((error is NetworkServiceError.InvalidResponse && error.httpCode !in 500..599) ||
                                            error !is NetworkServiceError.InvalidResponse))
                        ) {
                            // Reached only for an InvalidResponse whose httpCode is neither 401
                            // nor in 500..599. For example, a 404 is reported as is, while a 401
                            // or a 503 falls to the refresh branch below.
                            callback(Result.failure(error))
                        } else {
                            // CreateDeviceAfterTokenRefresh receives the original error, so it can be
                            // reported if the refresh fails.
                            getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                                true,
                                CreateDeviceAfterTokenRefresh(
                                    callback = callback, callRef = callRef,
                                    error = error, repository = repository,
                                    token = token, encoderEntity = encoderEntity
                                )
                            )
                        }
                    }
                    else -> {
                        // Error types other than Unauthorized and InvalidResponse, including
                        // connection errors, are reported unchanged without a token refresh.
                        callback(Result.failure(error))
                    }
                }
            }
            // The return keeps the unavailable path from also enqueueing the call.
            return
        }

        // Enqueue runs asynchronously, and the outcome reaches callback through
        // EncoderSaveCallback.
        call.enqueue(EncoderSaveCallback(callback, callRef, repository, token, encoderEntity))
    }
}
