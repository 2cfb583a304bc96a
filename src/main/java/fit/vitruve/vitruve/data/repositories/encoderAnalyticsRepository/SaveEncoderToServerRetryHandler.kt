/*
 * Handles the result of a token refresh by sending the createDevice request for encoderEntity
 * again with the new bearer token, then reporting one Result to the callback. On success the token
 * is registered through a lambda under FirebaseToken::class, and connectivity and backend
 * availability are checked in that order. The call is enqueued only after both checks pass. HTTP
 * codes and the parsed "message" field of error bodies decide which error type is returned. On
 * refresh failure the stored error is passed on instead, and the created call is written into
 * callRef for whoever shares that holder.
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

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * error is the failure reported when the refresh fails; repository supplies the data source that
 * builds the call.
 */
class SaveEncoderToServerRetryHandler(private val callback: (Result<EncoderEntity>) -> Unit, private val callRef: Ref.ObjectRef<Call<EncoderEntity>?>, private val error: Throwable, private val repository: DefaultEncoderAnalyticsRepository, private val token: String, private val encoderEntity: EncoderEntity) :
    (Result<String>) -> Unit {
    override fun invoke(refreshResult: Result<String>) {
        // isSuccess and exceptionOrNull() != null are mutually exclusive, so exactly one of the
        // two branches runs per refresh result.
        if (refreshResult.isSuccess) {
            val newToken = refreshResult.getOrThrow()
            try {
                // The lambda builds a FirebaseToken from newToken each time it is invoked; if
                // registration throws, no request is built and the catch reports Failure.
                registerSingleton(FirebaseToken::class) {
                    FirebaseToken(newToken)
                }
                // Built but not executed; it is stored in callRef even on the offline path, where
                // it is never enqueued.
                val call = repository.encoderAnalyticsDataSource.createDevice(BearerToken(newToken).toString(), encoderEntity)
                // if there is no connection return a connection error
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    // check if the backend server is available
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    // The request is enqueued inside this callback, so it is sent only once the
                    // server is reported available.
                    availabilityRepository.isAvailable available@{isAvailable ->
                        // wrong url or the server is down
                        if (!isAvailable) {
                            return@available callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                        }
                        call.enqueue(object: Callback<EncoderEntity> {
                            override fun onResponse(call: Call<EncoderEntity>, response: Response<EncoderEntity>) {
                                // only supports a void request definition
                                val responseCode = response.raw().code
                                // The body is taken only on 2xx; a 2xx with an empty body leaves
                                // data null and goes down the error path.
                                val data = if (response.isSuccessful) response.body() else null
                                if (EncoderEntity::class == Unit::class && responseCode in (200..299)) {
                                    @Suppress("UNCHECKED_CAST")
                                    return@onResponse callback(Result.success(Unit as EncoderEntity))
                                }
                                // here it is possible to read reponse.data
                                if (data == null || responseCode !in (200..299)) {
                                    // Checked before the error body is read, so the body never
                                    // affects a 401.
                                    if (responseCode == 401) {
                                        return@onResponse callback(Result.failure(AuthenticationError.Unauthorized))
                                    }
                                    // Request Timeout
                                    if(responseCode == 408){
                                        // No throwable is attached because the server replied with
                                        // 408 rather than the socket timing out.
                                        return@onResponse callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                                    }
                                    // Shadows data with the error body text, which ServerError and
                                    // InvalidResponse receive.
                                    val data = response.errorBody()?.string()
                                    var errorAsJson: JsonElement? = null
                                    var errorMessage: String? = null
                                    val message = "message"
                                    // A 409 with body {"message":"x"} gives errorMessage "x"; a
                                    // body that is not a JSON object, or a non-string message,
                                    // throws, is recorded and leaves both values null.
                                    try {
                                        errorAsJson = JsonParser.parseString(data)
                                        errorMessage = errorAsJson?.asJsonObject?.get(message)?.asString
                                    } catch (e: Throwable) {
                                        Firebase.crashlytics.recordException(e)
                                        errorAsJson = null
                                    }
                                    // 5xx is checked before any message matching, so server errors
                                    // never become Unauthorized or device errors.
                                    if (responseCode in (500..599)) {
                                        return@onResponse callback(Result.failure(NetworkServiceError.ServerError(data, errorMessage)))
                                    }
                                    // From here errorMessage is smart-cast to non-null.
                                    if (errorMessage == null) {
                                        return@onResponse callback(Result.failure(NetworkServiceError.InvalidResponse(responseCode, data, errorAsJson, null)))
                                    }
                                    // authentication error
                                    if (errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                        // Kotlin's uppercase() without a locale is
                                        // locale-invariant, so this prefix test ignores letter
                                        // case the same way on any device locale.
                                        return@onResponse callback(Result.failure(AuthenticationError.Unauthorized))
                                    }
                                    // user data error
                                    val error: Throwable? = when (errorMessage.uppercase()) {
                                        // Device data error
                                        ErrorMessage.ALREADY_EXISTS_DEVICE_WITH_SAME_UUID.rawValue -> DeviceDataError.AlreadyExistsDeviceWithSameUUid()
                                        else -> {null}
                                    }
                                    // The local error shadows the constructor's error and is
                                    // non-null only when the duplicate-UUID raw value equals the
                                    // whole upper-cased message; other messages go to
                                    // InvalidResponse with the message attached.
                                    if (error != null) return@onResponse callback(Result.failure(error))
                                    // unknown error
                                    return@onResponse callback(Result.failure(NetworkServiceError.InvalidResponse(responseCode, data, errorAsJson, errorMessage)))
                                }
                                // successful response with content
                                callback(Result.success(data))
                            }
                            // Handles transport errors where no reply was read: unresolved hosts
                            // and socket timeouts get their own ConnectionFailure, and anything
                            // else becomes Failure.
                            override fun onFailure(call: Call<EncoderEntity>, t: Throwable) {
                                if (t is UnknownHostException) {
                                    return@onFailure callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
                                } else if (t is SocketTimeoutException) {
                                    return@onFailure callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
                                }
                                return@onFailure callback(Result.failure(NetworkServiceError.Failure(t)))
                            }
                        })
                    }
                }
                // Set once the availability check has started, so it may be assigned before the
                // response callback runs.
                callRef.element = call
            } catch (e: Throwable) {
                // Covers exceptions from registration, building the call or starting the
                // availability check; the callback is told before the exception is recorded.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // Only on a failed refresh; the constructor's error is reported and the refresh exception
        // is only logged generically.
        if (refreshResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }

}
