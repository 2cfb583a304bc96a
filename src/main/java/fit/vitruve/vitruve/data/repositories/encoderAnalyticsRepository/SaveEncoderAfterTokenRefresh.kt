/*
 * Finishes a device-creation request once a token refresh has produced a result. On success it
 * stores the new token for later lookups and builds the createDevice call with that token as a
 * bearer header. It sends the call only if the device has a network and the backend reports itself
 * available. Every outcome, from the HTTP status and error body through transport exceptions, is
 * turned into a Result and handed to the callback given at construction. The created Call is
 * written into the shared callRef, and if the refresh itself failed, the error supplied at
 * construction is reported instead and no request is built.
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

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Instances are passed where a (Result<String>) -> Unit handler is expected; callback receives the
 * outcome, error is the failure reported when the refresh fails, and encoderEntity is the body
 * sent to createDevice.
 */
class SaveEncoderAfterTokenRefresh(private val callback: (Result<EncoderEntity>) -> Unit,private val callRef: Ref.ObjectRef<Call<EncoderEntity>> , val error: Throwable, private val  repository: DefaultEncoderAnalyticsRepository, private val token: String, private val encoderEntity: EncoderEntity): (Result<String>) -> Unit{
    override fun invoke(freshToken: Result<String>) {
        // Only a successful refresh builds a request; the failure branch further down is the only
        // other path, since isSuccess and a non-null exceptionOrNull never hold together.
        if (freshToken.isSuccess) {
            try {
                val tokenString = freshToken.getOrThrow()
                // The lambda captures tokenString, so later FirebaseToken lookups resolve to the
                // refreshed value. The request below sends the refreshed token as well.
                registerSingleton(FirebaseToken::class) { FirebaseToken(tokenString) }
                // The call is created before any connectivity check, so it exists and is stored in
                // callRef even on paths where it is never enqueued.
                val call = repository.encoderAnalyticsDataSource.createDevice(BearerToken(tokenString).toString(), encoderEntity )

                // With no local network the backend is not queried and the callback gets
                // NetworkUnavailable at once.
                if (NetworkUtils().isNetworkAvailable()) {
                    val availabilityRepository: AvailabilityRepository =
                        getInjected(AvailabilityRepository::class)
                    // The answer comes through a callback, so enqueueing and the
                    // unreachable-backend failure happen whenever isAvailable replies, possibly
                    // after this method has returned.
                    availabilityRepository.isAvailable { available ->
                        if (available) {
                            call.enqueue(object : Callback<EncoderEntity> {
                                override fun onResponse(call: Call<EncoderEntity>, response: Response<EncoderEntity>) {
                                    // The raw HTTP code drives the classification below; body() is
                                    // read only for 2xx responses, so result is null otherwise.
                                    val statusCode = response.raw().code
                                    val result = if (response.isSuccessful) response.body() else null
                                    val successType = EncoderEntity::class
                                    val responseA = if (successType == Unit::class && statusCode in 200..299) {
                                        // Unit-typed calls succeed without a body
                                        Result.success(Unit as EncoderEntity)
                                    } else {
                                        // Arms are tried in order: a 2xx with a body succeeds, 401
                                        // maps to Unauthorized and 408 to a timeout with no cause;
                                        // a 2xx whose body is null matches none of these and ends
                                        // as a failure in the error parsing below.
                                        when {
                                            (result != null && statusCode in 200..299) -> Result.success(result)
                                            (statusCode == 401) -> Result.failure(AuthenticationError.Unauthorized)
                                            (statusCode == 408) -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                                            else -> {
                                                when {
                                                    (statusCode in 500..599) -> {
                                                        // For 5xx the raw error body is kept as is, and its
                                                        // message field is extracted only when the body
                                                        // parses as a JSON object with a string message; any
                                                        // parse failure is recorded to Crashlytics and
                                                        // leaves the message null.
                                                        val errorString = response.errorBody()?.string()
                                                        val String = try {
                                                            val jsonElement = JsonParser.parseString(errorString)
                                                            val jsonObject = jsonElement.asJsonObject
                                                            jsonObject["message"]?.asString
                                                        } catch (e: Throwable) {
                                                            Firebase.crashlytics.recordException(e)
                                                            null
                                                        }
                                                        // Example: a 503 with body {"message":"down"} yields
                                                        // ServerError(raw body, "down"), while a 503 whose
                                                        // body is plain text yields ServerError(raw body,
                                                        // null).
                                                        Result.failure(NetworkServiceError.ServerError(errorString, String))
                                                    }
                                                    else -> {
                                                        // Remaining codes, such as 400 or 409, are
                                                        // classified by the message field of the error body.
                                                        val errorString = response.errorBody()?.string()

                                                        // A body that is not a JSON object is treated as unparseable
                                                        var element: JsonElement? = null
                                                        val message = try {
                                                            element = JsonParser.parseString(errorString)
                                                            element?.asJsonObject?.get("message")?.asString
                                                        } catch (e: Throwable) {
                                                            Firebase.crashlytics.recordException(e)
                                                            element = null
                                                            null
                                                        }

                                                        if (message != null){
                                                            // Both sides are upper-cased, so a message that
                                                            // starts with the UNAUTHORIZED raw value in any
                                                            // letter case, even with more text after it, maps to
                                                            // Unauthorized.
                                                            if (message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())){
                                                                Result.failure(AuthenticationError.Unauthorized)
                                                            } else  {
                                                                // The message is upper-cased and compared with the
                                                                // ALREADY_EXISTS_DEVICE_WITH_SAME_UUID raw value as
                                                                // stored; equality yields a fresh
                                                                // AlreadyExistsDeviceWithSameUUid error.
                                                                val error: Throwable? = if(message.uppercase() == ErrorMessage.ALREADY_EXISTS_DEVICE_WITH_SAME_UUID.rawValue) DeviceDataError.AlreadyExistsDeviceWithSameUUid()
                                                                else {
                                                                    null
                                                                }
                                                                // Any other message becomes InvalidResponse carrying
                                                                // the status, raw body, parsed element and message,
                                                                // so callers can inspect all of them.
                                                                if(error == null){
                                                                    Result.failure(
                                                                        NetworkServiceError.InvalidResponse(
                                                                            statusCode,
                                                                            errorString,
                                                                            element,
                                                                            message
                                                                        )
                                                                    )
                                                                }else Result.failure(error)
                                                            }
                                                        } else  Result.failure(
                                                            NetworkServiceError.InvalidResponse(
                                                                statusCode,
                                                                errorString,
                                                                element,
                                                                null
                                                            )
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Exactly one Result reaches the callback for each HTTP
                                    // response.
                                    callback(responseA)
                                }

                                // Transport failures are split by exception type: an unresolvable
                                // host and a socket timeout get their own ConnectionFailure
                                // variants with the exception as cause, and anything else is
                                // wrapped in NetworkServiceError.Failure.
                                override fun onFailure(call: Call<EncoderEntity>, t: Throwable) {
                                    if(t is java.net.UnknownHostException){
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.CannotResolveHost(t)
                                                )
                                            )
                                        )
                                    }
                                    else if(t is java.net.SocketTimeoutException) {
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.Timeout(t)
                                                )
                                            )
                                        )
                                    }
                                    else {
                                        callback(Result.failure(NetworkServiceError.Failure(t)))
                                    }
                                }
                            })
                        } else {
                            // The backend reported itself unavailable, so the built call is
                            // dropped without being enqueued.
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                        }
                    }
                } else {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                }
                // Runs right after the availability query is started, not after it answers, so
                // callRef holds the call whether or not it is later enqueued.
                callRef.element = call
            } catch (exception: Throwable){
                // Any exception thrown while registering the token, building the call or checking
                // connectivity is reported as a Failure to the callback and recorded in
                // Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(exception)))
                Firebase.crashlytics.recordException(exception)
            }
        }
        // A failed refresh reports the error given at construction, not the refresh exception; the
        // refresh exception itself is not passed on.
        if (freshToken.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }

}
