/*
 * Retries device creation with a refreshed token and turns the retried HTTP response into a typed
 * Result. A successful refresh registers a FirebaseToken factory and builds a createDevice call
 * with the new bearer token. It then checks the network and backend availability, and only after
 * both pass does it enqueue the call with an inline Retrofit callback. That callback maps a body
 * to success and maps status codes, JSON error messages and transport exceptions to
 * authentication, device-data or network errors. A failed refresh is logged and answered with the
 * error given at construction.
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

internal class SaveEncoderTokenUpdateCallback(
    private val callback: (Result<EncoderEntity>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<EncoderEntity>>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderEntity: EncoderEntity
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            // Update token and retry the connection.
            val newToken = result.getOrNull()!!
            try {
                // Register the refreshed Firebase token.
                registerSingleton(FirebaseToken::class) { FirebaseToken(newToken) }

                val call = repository.encoderAnalyticsDataSource.createDevice(
                    BearerToken(newToken).toString(),
                    encoderEntity
                )

                // Without a network the call is built and stored in callRef but never enqueued,
                // and the caller gets NetworkUnavailable.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val repository = getInjected(AvailabilityRepository::class)
                    // The availability check answers through a lambda, and an unreachable backend
                    // ends the attempt without sending the request.
                    repository.isAvailable { available: Boolean ->
                        if (!available) {
                            callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                            return@isAvailable
                        }

                        val saveEncoderTokenCallback =
                            object : Callback<EncoderEntity> {
                                override fun onResponse(
                                    call: Call<EncoderEntity>,
                                    response: Response<EncoderEntity>
                                ) {
                                    val lowerHttpStatus = 200
                                    val upperHttpStatus = 300
                                    val code =
                                        response.raw().code

                                    // Only a successful response contributes a body. Any non-2xx
                                    // response leaves responseBody null and falls into the
                                    // status-code mapping below, as does a 2xx response whose body
                                    // is null.
                                    val responseBody = if (response.isSuccessful) response.body() else null
                                    // Unit-typed calls succeed on any 2xx status, even without a body.
                                    if (EncoderEntity::class.java == Unit::class.java && lowerHttpStatus <= code && code < upperHttpStatus) {
                                        callback.invoke(Result.success(Unit as EncoderEntity))
                                        return
                                    }

                                    // Specific codes are checked first: 401 gives Unauthorized and
                                    // 408 gives a Timeout with no cause, and neither reads the
                                    // error body.
                                    if (responseBody == null) {
                                        when (code) {
                                            401 -> callback.invoke(Result.failure(AuthenticationError.Unauthorized))
                                            408 -> callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                                            else -> {
                                                val errorBody = response.errorBody()
                                                val body = errorBody?.string()
                                                var message: String? = null
                                                var bodyJson: JsonElement? = null
                                                // Parsing is best effort. A body that cannot be
                                                // parsed, or whose message field cannot be read as a
                                                // string, throws, the error goes to Crashlytics, and
                                                // bodyJson and message end up null. A JSON object
                                                // without a message key just leaves message null.
                                                try {
                                                    bodyJson = JsonParser.parseString(body)
                                                    message = bodyJson?.asJsonObject?.get("message")?.asString
                                                } catch (error: Throwable) {
                                                    Firebase.crashlytics.recordException(error)
                                                    bodyJson = null
                                                }

                                                // Order matters here. A 5xx status becomes
                                                // ServerError even when the body carries a message,
                                                // so a 503 with an unauthorized message is still a
                                                // server error. Other codes are classified by
                                                // message, and without a message they become
                                                // InvalidResponse.
                                                val failure = when {
                                                    code in 500..599 -> NetworkServiceError.ServerError(
                                                        body,
                                                        message
                                                    )
                                                    // Both sides are upper-cased with Locale.ROOT, so
                                                    // the prefix match ignores case and does not depend
                                                    // on the device locale. For example, a 403 whose
                                                    // message starts with that value in any case becomes
                                                    // Unauthorized.
                                                    message != null ->
                                                        if (message.uppercase(Locale.ROOT)
                                                                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(
                                                                    Locale.ROOT))
                                                        ) {
                                                            AuthenticationError.Unauthorized
                                                        } else {
                                                            // Only the message is upper-cased here, and the
                                                            // rawValue is used as it stands, so this branch
                                                            // matches only when the rawValue equals the
                                                            // upper-cased message exactly.
                                                            val deviceDataError = when (message.uppercase(
                                                                Locale.ROOT)) {
                                                                ErrorMessage.ALREADY_EXISTS_DEVICE_WITH_SAME_UUID.rawValue -> DeviceDataError.AlreadyExistsDeviceWithSameUUid()
                                                                else -> null
                                                            }
                                                            // A recognised device error is delivered directly
                                                            // and returns from onResponse, skipping the shared
                                                            // callback call at the end.
                                                            if (deviceDataError != null) {
                                                                callback.invoke(Result.failure(deviceDataError))
                                                                return
                                                            }

                                                            NetworkServiceError.InvalidResponse(code,
                                                                body,
                                                                bodyJson,
                                                                message)
                                                        }
                                                    else -> NetworkServiceError.InvalidResponse(code,
                                                        body,
                                                        bodyJson,
                                                        message)
                                                }

                                                // Every other classified error reaches the caller
                                                // through this single call.
                                                callback.invoke(Result.failure(failure))
                                            }
                                        }
                                    } else {
                                        // A non-null body from a successful response is passed on
                                        // unchanged as the success value.
                                        callback.invoke(Result.success(responseBody))
                                    }
                                }

                                override fun onFailure(
                                    call: Call<EncoderEntity>,
                                    t: Throwable
                                ) {
                                    // Transport failures are told apart by exception type: an
                                    // unresolved host, a socket timeout that keeps its cause, and
                                    // anything else wrapped as a generic Failure.
                                    when (t) {
                                        is UnknownHostException -> {
                                            callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
                                        }
                                        is SocketTimeoutException -> {
                                            callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
                                        }
                                        else -> {
                                            callback.invoke(Result.failure(NetworkServiceError.Failure(t)))
                                        }
                                    }
                                }
                            }
                        call.enqueue(saveEncoderTokenCallback)
                    }
                }

                // Set as soon as isAvailable returns, even when no request is enqueued, so callRef
                // can hold the new call before the availability answer arrives.
                callRef.element = call
            } catch (t: Throwable) {
                // Exceptions while registering the token or building and dispatching the call are
                // reported to the caller and recorded in Crashlytics.
                callback.invoke(Result.failure(NetworkServiceError.Failure(t)))
                Firebase.crashlytics.recordException(t)
            }
        }

        // A successful refresh carries no exception, so this runs only when the refresh failed,
        // and it returns the original error rather than the refresh error.
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback.invoke(Result.failure(error))
        }
    }
}
