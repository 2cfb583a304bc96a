/*
 * Retries device creation after a token refresh. When the refresh returns a new token, the handler
 * registers that token, builds a createDevice call with it, checks local connectivity and then
 * backend availability, and only after both checks enqueues the call. Every outcome goes to the
 * one callback as a Result: the HTTP status, the error-body message and transport exceptions are
 * each mapped to a typed error. The created call is also stored in the shared callRef. When the
 * refresh fails, the handler reports the error it was constructed with, not the refresh failure.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.DeviceDataError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Function object that receives the outcome of a token refresh. The request it sends is built from
 * entity and repository, and every result, success or failure, is delivered once through callback.
 */
private class CreateDeviceTokenRefreshHandler(
    private val callback: (result: Result<Any?>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<EncoderEntity>?>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val entity: EncoderEntity
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        // getOrThrow below cannot throw, because this branch is only entered on success.
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                // Registers a provider for FirebaseToken that yields the refreshed token. It is
                // registered before the request is built, so later lookups of FirebaseToken get
                // the new value.
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))

                // The bearer header is built from newToken. The call object is created before the
                // connectivity checks, so it exists even on paths where it is never enqueued.
                val call = repository.encoderAnalyticsDataSource.createDevice(
                    BearerToken(newToken).toString(),
                    entity
                )
                // When the device is offline, the call is never enqueued and the backend is not
                // contacted.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        )
                    )
                } else {
                    // The availability check is asynchronous. The request is enqueued only inside
                    // its completion lambda, so the outcome arrives later on that callback.
                    getInjected(AvailabilityRepository::class).isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable
                                    )
                                )
                            )
                            // Leaves only the lambda. Without this return, the call would still be
                            // enqueued after the unreachable failure was reported, and callback
                            // would fire twice.
                            return@isAvailable
                        }
                        call.enqueue(object : Callback<EncoderEntity> {
                            override fun onResponse(
                                call: Call<EncoderEntity>,
                                response: Response<EncoderEntity>
                            ) {
                                val networkResponse = response.raw()
                                val code = networkResponse.code
                                val body = if (response.isSuccessful) response.body() else null
                                if (EncoderEntity::class == Unit::class && 200 <= code && code < 300) {
                                    @Suppress("UNCHECKED_CAST")
                                    return callback(Result.success(Unit as EncoderEntity))
                                }
                                // Success needs both a 2xx status and a non-null parsed body. A
                                // 204 with no body falls through to the else branch. Trace:
                                // errorBody is null, parsing null throws, errorMessage ends up
                                // null, and the result is InvalidResponse(204, null, null, null).
                                if (body != null && 200 <= code && code < 300) {
                                    return callback(Result.success(body))
                                } else {
                                    // 401 and 408 are decided by status alone, without reading the
                                    // error body.
                                    when (code) {
                                        401 -> {
                                            return callback(
                                                Result.failure(
                                                    AuthenticationError
                                                        .Unauthorized
                                                )
                                            )
                                        }
                                        // An HTTP-level timeout has no Throwable to attach, so
                                        // Timeout gets null. The socket timeout in onFailure
                                        // passes its exception instead.
                                        408 -> return callback(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.Timeout(null)
                                                )
                                            )
                                        )
                                        else -> {
                                            // string() consumes the error body, so jsonString is
                                            // the only copy that later steps can use.
                                            val jsonString: String? = response.errorBody()?.string()
                                            var errorJson: JsonElement?
                                            var errorMessage: String?
                                            try {
                                                // A null body, a non-JSON body, or JSON that is not
                                                // an object throws here. The catch turns all of
                                                // these into null errorJson and null errorMessage.
                                                errorJson = JsonParser.parseString(jsonString)
                                                errorMessage =
                                                    errorJson?.asJsonObject?.get("message")?.asString
                                            } catch (ex: Throwable) {
                                                // A parse failure is recorded but not reported to
                                                // callback. Classification continues with null
                                                // values.
                                                Firebase.crashlytics.recordException(ex)
                                                errorJson = null
                                                errorMessage = null
                                            }
                                            // Any 5xx becomes ServerError whatever the body says.
                                            // For example, a 503 with body {"message":"down"}
                                            // yields ServerError(jsonString, "down").
                                            if (code in 500..599) {
                                                return callback(
                                                    Result.failure(
                                                        NetworkServiceError.ServerError(
                                                            jsonString,
                                                            errorMessage
                                                        )
                                                    )
                                                )
                                            }
                                            // A non-5xx status with no readable message becomes
                                            // InvalidResponse with the raw body and any parsed
                                            // JSON.
                                            if (errorMessage == null) {
                                                return callback(
                                                    Result.failure(
                                                        NetworkServiceError.InvalidResponse(
                                                            code,
                                                            jsonString,
                                                            errorJson,
                                                            null
                                                        )
                                                    )
                                                )
                                            }
                                            // Case-insensitive prefix match. Any message that
                                            // begins with the UNAUTHORIZED raw value is reported
                                            // exactly like an HTTP 401, whatever the status code.
                                            if (errorMessage.uppercase(Locale.ROOT)
                                                    .startsWith(
                                                        ErrorMessage.UNAUTHORIZED.rawValue.uppercase(
                                                            Locale.ROOT
                                                        )
                                                    )
                                            ) {
                                                return callback(
                                                    Result.failure(
                                                        AuthenticationError
                                                            .Unauthorized
                                                    )
                                                )
                                            }
                                            // Only an upper-cased message that exactly equals the
                                            // ALREADY_EXISTS_DEVICE_WITH_SAME_UUID raw value maps
                                            // to a device error. Every other message gives null.
                                            val deviceError = when (
                                                errorMessage.uppercase(Locale.ROOT)
                                            ) {
                                                ErrorMessage.ALREADY_EXISTS_DEVICE_WITH_SAME_UUID.rawValue ->
                                                    DeviceDataError.AlreadyExistsDeviceWithSameUUid()
                                                else -> null
                                            }
                                            // An unrecognised message still reaches the caller,
                                            // carried as the last field of InvalidResponse.
                                            return if (deviceError != null) {
                                                callback(Result.failure(deviceError))
                                            } else {
                                                callback(
                                                    Result.failure(
                                                        NetworkServiceError.InvalidResponse(
                                                            code,
                                                            jsonString,
                                                            errorJson,
                                                            errorMessage
                                                        )
                                                    )
                                                )
                                            }
                                        }
                                    }
                                }
                            }

                            // Called when no HTTP response was received. Exception types are
                            // tested from most to least specific.
                            override fun onFailure(call: Call<EncoderEntity>, t: Throwable) {
                                // DNS resolution failure, kept apart from other connection
                                // problems.
                                if (t is UnknownHostException) {
                                    return callback(
                                        Result.failure(
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.CannotResolveHost(
                                                    t
                                                )
                                            )
                                        )
                                    )
                                }
                                if (t is SocketTimeoutException) {
                                    return callback(
                                        Result.failure(
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.Timeout(
                                                    t
                                                )
                                            )
                                        )
                                    )
                                }
                                // Every other transport exception is wrapped unchanged in a
                                // generic Failure.
                                return callback(Result.failure(NetworkServiceError.Failure(t)))
                            }
                        })
                    }
                }
                // Exposes the call through the shared ref so its holder can reach it. This runs
                // right after the availability check is started, possibly before the call is
                // enqueued, and also in the offline branch.
                callRef.element = call
            } catch (ex: Throwable) {
                // Covers exceptions thrown synchronously while registering the token, building the
                // call or starting the checks. The caller is notified first, then the exception is
                // recorded.
                callback(Result.failure(NetworkServiceError.Failure(ex)))
                Firebase.crashlytics.recordException(ex)
            }
        }
        // On the success path exceptionOrNull is null, so this branch runs only when the refresh
        // itself failed.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            // Reports the error held at construction, so the caller sees the original failure and
            // not the refresh exception.
            return callback(Result.failure(error))
        }
    }
}
