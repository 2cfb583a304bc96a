/*
 * Handles a token refresh by registering the new token and retrying createDevice with it. The
 * retry runs only after local network and backend availability checks pass. Decoding of the
 * Retrofit response is handed to the callback built by responseCallbackFor, so every response and
 * transport outcome reaches callback through that path. The call is stored in the shared callRef.
 * A failed refresh reports the error given at construction.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

private class TokenRefreshHandler(
    private val callback: (result: Result<Any?>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<EncoderEntity>?>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val entity: EncoderEntity
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                // Registers the refreshed token before the request is built, so later
                // FirebaseToken lookups see the new value.
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))

                val call = repository.encoderAnalyticsDataSource.createDevice(
                    BearerToken(newToken).toString(),
                    entity
                )
                // When offline, callback gets NetworkUnavailable and the already-built call is
                // never enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        )
                    )
                } else {
                    // Asynchronous check. Enqueuing waits for its result, and the early return
                    // prevents a second callback invocation when the backend is unreachable.
                    getInjected(AvailabilityRepository::class).isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable
                                    )
                                )
                            )
                            return@isAvailable
                        }
                        call.enqueue(
                            responseCallbackFor(callback = callback)
                        )
                    }
                }
                // Publishes the call even when it was not enqueued. This can happen before the
                // availability lambda has run.
                callRef.element = call
            } catch (ex: Throwable) {
                // Synchronous exceptions from registration or call creation are reported to
                // callback, then recorded.
                callback(Result.failure(NetworkServiceError.Failure(ex)))
                Firebase.crashlytics.recordException(ex)
            }
        }
        // Reached only when the refresh failed. The constructor's error is passed on and the
        // refresh exception is not.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            return callback(Result.failure(error))
        }
    }
}
