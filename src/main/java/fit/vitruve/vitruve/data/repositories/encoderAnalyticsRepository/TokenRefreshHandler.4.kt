/*
 * Retries the device lookup for one uuid after a token refresh and reports a single Result to
 * callback. It mirrors DeviceByUuidTokenRefreshHandler but calls callback inside each branch
 * instead of passing it a Result built by a when. A successful refresh stores the new token and
 * builds a fresh getDeviceByUUid call. That call is sent only when the device has a network and
 * the backend reports itself available. Responses and transport exceptions become
 * AuthenticationError or NetworkServiceError values, or a success holding the body, while the new
 * call goes into the shared Ref and a failed refresh forwards the constructor's error.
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
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Instances act as the completion of a token refresh. call is a holder whose element is replaced
 * with the retried request, and error is what callback receives if the refresh fails.
 */
data class TokenRefreshHandler(
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val uuid: String,
    private val call: Ref.ObjectRef<Call<EncoderEntity>>,
    private val error: Throwable,
    private val callback: (Result<EncoderEntity>) -> Unit
) : (Result<String>) -> Unit {

    /**
     * Success and failure of res are tested in two separate ifs; a Result is always one or the
     * other, so exactly one of them runs.
     */
    override fun invoke(res: Result<String>) {
        if (res.isSuccess) {
            // Only work done during this invocation is guarded; the enqueue callbacks run after
            // invoke has returned, so their exceptions escape this catch.
            try {
                val newToken = res.getOrThrow()

                // Override the current firebase token with the renewed one
                registerSingleton(FirebaseToken::class) { FirebaseToken(newToken) }

                // Get a fresh copy of the call
                val refreshedCall = repository.encoderAnalyticsDataSource
                    .getDeviceByUUid(BearerToken(newToken).toString(), uuid)

                // Storing the token comes first, so the renewed token stays registered even if the
                // connectivity checks stop the retry.
                val networkUtils = NetworkUtils()
                // Without device connectivity the backend check is skipped and NetworkUnavailable
                // is reported; with connectivity, BackendServerUnreachable is reported if the
                // availability check answers false.
                if (networkUtils.isNetworkAvailable()) {
                    val availabilityRepository: AvailabilityRepository =
                        getInjected(AvailabilityRepository::class)

                    availabilityRepository.isAvailable { isBackendServerAccessible ->
                        if (!isBackendServerAccessible) {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable
                                    )
                                )
                            )
                        } else {
                            // Only here does the prepared call reach the network; if either check
                            // fails the call is never executed but is still stored in the holder
                            // below.
                            refreshedCall.enqueue(object : Callback<EncoderEntity> {
                                override fun onResponse(
                                    call: Call<EncoderEntity>,
                                    response: Response<EncoderEntity>
                                ) {
                                    // Retrofit exposes 2xx payloads through body() and others
                                    // through errorBody(), so body is null for every non-2xx
                                    // status and for a 2xx reply that yields no body.
                                    val statusCode = response.raw().code
                                    val body = if (response.isSuccessful) response.body() else null

                                    // Calls typed as Unit succeed without a body
                                    if (EncoderEntity::class == Unit::class && (statusCode in 200..299)) {
                                        callback(Result.success(Unit as EncoderEntity))
                                    } else if (body == null || statusCode !in 200..299) {
                                        // Example routing: 401 gives Unauthorized with the error
                                        // body unread, 408 gives Timeout(null), 500 to 599 gives
                                        // ServerError, and a 400, a 404 or a body-less 200 reaches
                                        // the else branch, which inspects the message.
                                        when (statusCode) {
                                            401 -> callback(Result.failure(AuthenticationError.Unauthorized))
                                            408 -> callback(
                                                Result.failure(
                                                    NetworkServiceError.ConnectionError(
                                                        ConnectionFailure.Timeout(
                                                            null
                                                        )
                                                    )
                                                )
                                            )
                                            in (500..599) -> response.errorBody().let { error ->
                                                var backendErrorPayload = error?.string()
                                                // backendErrorPayload holds the single read of the
                                                // error body, since ResponseBody.string() consumes
                                                // it.
                                                var backendError: JsonElement? = null
                                                var errorMessage: String? = null
                                                // Only a string under the top-level "message" key is
                                                // taken. If parsing or an accessor throws, the
                                                // exception goes to Crashlytics and remoteMessage
                                                // stays null, while rawPayload still carries the
                                                // text.
                                                try {
                                                    backendError = JsonParser.parseString(
                                                        backendErrorPayload
                                                    )
                                                    errorMessage = backendError?.asJsonObject?.get("message")?.asString
                                                } catch (e: Throwable) {
                                                    Firebase.crashlytics.recordException(e)
                                                    backendError = null
                                                }
                                                callback(
                                                    Result.failure(
                                                        NetworkServiceError.ServerError(
                                                            rawPayload = backendErrorPayload,
                                                            remoteMessage = errorMessage
                                                        )
                                                    )
                                                )
                                            }
                                            else -> response.errorBody().let { error ->
                                                var backendErrorPayload = error?.string()
                                                var backendError: JsonElement? = null
                                                var errorMessage: String? = null
                                                // This uses the same extraction as the 5xx case, but
                                                // here the parsed JSON is also passed on as
                                                // jsonError.
                                                try {
                                                    backendError = JsonParser.parseString(
                                                        backendErrorPayload
                                                    )
                                                    errorMessage = backendError?.asJsonObject?.get("message")?.asString
                                                } catch (e: Throwable) {
                                                    Firebase.crashlytics.recordException(e)
                                                    // Clearing backendError means jsonError is null
                                                    // whenever extraction failed, for example when the
                                                    // payload parsed as an array and asJsonObject then
                                                    // threw.
                                                    backendError = null
                                                }
                                                // Example: a 409 with {"code":3} yields
                                                // InvalidResponse with statusCode 409, the raw text,
                                                // that object and remoteMessage null.
                                                if (errorMessage == null) {
                                                    callback(
                                                        Result.failure(
                                                            NetworkServiceError.InvalidResponse(
                                                                statusCode = statusCode,
                                                                error = backendErrorPayload,
                                                                jsonError = backendError,
                                                                remoteMessage = null
                                                            )
                                                        )
                                                    )
                                                } else {
                                                    // Uppercasing both sides makes the prefix test
                                                    // case-insensitive, so a non-401 status whose
                                                    // message begins with ErrorMessage.UNAUTHORIZED's
                                                    // rawValue still reports Unauthorized.
                                                    when (errorMessage.uppercase().startsWith(
                                                        ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                                                    )) {
                                                        true -> callback(Result.failure(AuthenticationError.Unauthorized))
                                                        else -> callback(
                                                            Result.failure(
                                                                NetworkServiceError.InvalidResponse(
                                                                    statusCode = statusCode,
                                                                    error = backendErrorPayload,
                                                                    jsonError = backendError,
                                                                    remoteMessage = errorMessage
                                                                )
                                                            )
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // Reached only for a 2xx status with a non-null body.
                                        callback(Result.success(body as EncoderEntity))
                                    }
                                }

                                override fun onFailure(call: Call<EncoderEntity>, t: Throwable) {
                                    // No HTTP response exists here. UnknownHostException maps to
                                    // CannotResolveHost and SocketTimeoutException to Timeout,
                                    // each keeping the exception, and any other throwable becomes
                                    // a generic Failure.
                                    when (t) {
                                        is UnknownHostException ->
                                            callback(
                                                Result.failure(
                                                    NetworkServiceError.ConnectionError(
                                                        ConnectionFailure.CannotResolveHost(t)
                                                    )
                                                )
                                            )
                                        is SocketTimeoutException ->
                                            callback(
                                                Result.failure(
                                                    NetworkServiceError.ConnectionError(
                                                        ConnectionFailure.Timeout(t)
                                                    )
                                                )
                                            )
                                        else -> callback(Result.failure(NetworkServiceError.Failure(t)))
                                    }
                                }
                            })
                        }
                    }
                } else {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                }
                // Replaces the holder's call on both connectivity paths, even when the request was
                // never enqueued; only a throw earlier in the try leaves the old call in place.
                call.element = refreshedCall
            } catch (e: Throwable) {
                // The callback is notified before the exception is recorded.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // A failed refresh reports the constructor's error rather than the refresh exception,
        // which is dropped after a fixed log line.
        if (res.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")

            // Broadcast error to caller
            callback(Result.failure(error))
        }
    }
}
