/*
 * Retries a device-creation request once a token refresh finishes, and turns the outcome into a
 * single Result for the caller's callback. When the refresh succeeds, the new token is registered
 * under FirebaseToken::class and a createDevice call is built with it. Local connectivity is
 * checked first, then backend availability, and only then is the call enqueued. Its response or
 * transport failure is mapped onto NetworkServiceError, AuthenticationError or DeviceDataError
 * values. When the refresh fails, the callback instead receives the error given at construction,
 * and the created call is written into the shared callRef holder.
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
 * Being a function of the refresh Result, an instance can be passed wherever a (Result<String>) ->
 * Unit listener is expected; error is what the caller gets if the refresh fails, and encoderEntity
 * is the body sent again.
 */
class SaveEncoderToServerRefreshHandler(
    private val callback: (Result<EncoderEntity>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<EncoderEntity>?>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderEntity: EncoderEntity,
) : (Result<String>) -> Unit {

    /**
     * A Result holds either a value or an exception, so the success branch and the failure branch
     * below never both run for one refresh result.
     */
    override fun invoke(refreshResult: Result<String>) {
        if (refreshResult.isSuccess) {
            // getOrThrow cannot throw here because isSuccess was checked just above.
            val newToken = refreshResult.getOrThrow()

            try {
                // The refreshed token is registered before the request is built; if registration
                // throws, the catch below reports NetworkServiceError.Failure and no call is
                // created.
                registerSingleton(FirebaseToken::class, SaveEncoderToServerRetryTokenProvider(newToken))

                // The call is only built here and runs later through enqueue; it is built even
                // when the network check below fails, so callRef still receives it on that path.
                val call = repository.encoderAnalyticsDataSource.createDevice(
                    BearerToken(newToken).toString(),
                    encoderEntity
                )

                // if there is no connection return a connection error
                if (!NetworkUtils().isNetworkAvailable()) {
                    // Reported without contacting the availability check or enqueueing the call.
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    // check if the backend server is available
                    val availabilityRepository =
                        getInjected(AvailabilityRepository::class)

                    // Enqueueing happens inside this labelled lambda, so the request is sent only
                    // after the server is reported available, and the outer method may return
                    // before any result is delivered.
                    availabilityRepository.isAvailable available@{ isAvailable ->

                        // wrong url or the server is down
                        if (!isAvailable) {
                            // return@available both delivers the failure and ends the lambda, so
                            // the call is never enqueued when the server is unreachable.
                            return@available callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable
                                    )
                                )
                            )
                        }

                        // Retrofit calls exactly one of onResponse or onFailure: onResponse for
                        // any HTTP reply including error codes, onFailure when no reply could be
                        // read.
                        call.enqueue(object : Callback<EncoderEntity> {
                            override fun onResponse(
                                call: Call<EncoderEntity>,
                                response: Response<EncoderEntity>
                            ) {
                                // only supports a void request definition

                                val responseCode = response.raw().code
                                // The body is read only for 2xx codes, so for other codes data
                                // stays null and details come from errorBody below; a 2xx reply
                                // with an empty body also leaves data null and takes the error
                                // path.
                                val data = if (response.isSuccessful) response.body() else null

                                if (EncoderEntity::class == Unit::class && responseCode in (200..299)) {
                                    @Suppress("UNCHECKED_CAST")
                                    return@onResponse callback(Result.success(Unit as EncoderEntity))
                                }
                                // here it is possible to read reponse.data
                                if (data == null || responseCode !in (200..299)) {
                                    // A 401 is reported before the error body is read, so the body
                                    // never affects this case.
                                    if (responseCode == 401) {
                                        return@onResponse callback(Result.failure(AuthenticationError.Unauthorized))
                                    }

                                    // Request Timeout
                                    if (responseCode == 408) {
                                        // Timeout(null) carries no throwable because the server
                                        // answered with 408, unlike the socket timeout handled in
                                        // onFailure.
                                        return@onResponse callback(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.Timeout(null)
                                                )
                                            )
                                        )
                                    }

                                    // Shadows the outer data: from here on it is the raw error
                                    // body text, possibly null, and it is what ServerError and
                                    // InvalidResponse carry.
                                    val data = response.errorBody()?.string()
                                    var errorAsJson: JsonElement? = null
                                    var errorMessage: String? = null
                                    val message = "message"

                                    // A body that is not a JSON object, or whose message field is
                                    // not a string, throws into the catch, while an object without
                                    // a message field just leaves errorMessage null; for example a
                                    // 400 with body "oops" ends as InvalidResponse(400, "oops",
                                    // null, null).
                                    try {
                                        errorAsJson = JsonParser.parseString(data)
                                        errorMessage =
                                            errorAsJson?.asJsonObject?.get(message)?.asString
                                    } catch (e: Throwable) {
                                        // The parse failure is recorded but not surfaced, and
                                        // errorAsJson is cleared so a value parsed before the
                                        // throw is never passed on.
                                        Firebase.crashlytics.recordException(e)
                                        errorAsJson = null
                                    }

                                    // Any 5xx becomes ServerError whether or not a message was
                                    // found, e.g. a 503 with body {"message":"down"} yields
                                    // ServerError(body, "down"); this runs before the message
                                    // checks, so a 5xx is never reported as Unauthorized or a
                                    // device error.
                                    if (responseCode in (500..599)) {
                                        return@onResponse callback(
                                            Result.failure(
                                                NetworkServiceError.ServerError(
                                                    data,
                                                    errorMessage
                                                )
                                            )
                                        )
                                    }

                                    // Past this check errorMessage is smart-cast to non-null,
                                    // which the uppercase comparisons below rely on.
                                    if (errorMessage == null) {
                                        return@onResponse callback(
                                            Result.failure(
                                                NetworkServiceError.InvalidResponse(
                                                    responseCode,
                                                    data,
                                                    errorAsJson,
                                                    null
                                                )
                                            )
                                        )
                                    }

                                    // authentication error
                                    if (errorMessage.uppercase(Locale.ROOT)
                                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT))
                                    ) {
                                        // Both sides are upper-cased with Locale.ROOT, so any
                                        // message that begins with the UNAUTHORIZED raw value, in
                                        // any letter case, maps here.
                                        return@onResponse callback(
                                            Result.failure(
                                                AuthenticationError.Unauthorized
                                            )
                                        )
                                    }

                                    // user data error
                                    val error: Throwable? = when (errorMessage.uppercase(Locale.ROOT)) {
                                        // Device data error
                                        ErrorMessage.ALREADY_EXISTS_DEVICE_WITH_SAME_UUID.rawValue -> DeviceDataError.AlreadyExistsDeviceWithSameUUid()
                                        else -> {
                                            null
                                        }
                                    }
                                    // This local error shadows the constructor's error; it is
                                    // non-null only when the ALREADY_EXISTS_DEVICE_WITH_SAME_UUID
                                    // raw value equals the whole upper-cased message, and any
                                    // other message falls through to InvalidResponse carrying that
                                    // message.
                                    if (error != null) return@onResponse callback(Result.failure(error))

                                    // unknown error
                                    return@onResponse callback(
                                        Result.failure(
                                            NetworkServiceError.InvalidResponse(
                                                responseCode,
                                                data,
                                                errorAsJson,
                                                errorMessage
                                            )
                                        )
                                    )
                                }

                                // successful response with content
                                callback(Result.success(data))
                            }

                            // Called for transport errors where no HTTP reply was read; the
                            // throwable is kept inside the reported error.
                            override fun onFailure(call: Call<EncoderEntity>, t: Throwable) {
                                // A failed host name lookup surfaces as UnknownHostException and
                                // becomes CannotResolveHost.
                                if (t is UnknownHostException) {
                                    return@onFailure callback(
                                        Result.failure(
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.CannotResolveHost(
                                                    t
                                                )
                                            )
                                        )
                                    )
                                } else if (t is SocketTimeoutException) {
                                    return@onFailure callback(
                                        Result.failure(
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.Timeout(t)
                                            )
                                        )
                                    )
                                }
                                // Any other throwable is wrapped as NetworkServiceError.Failure.
                                return@onFailure callback(Result.failure(NetworkServiceError.Failure(t)))
                            }
                        })
                    }
                }
                // Runs as soon as the availability check has been started, not after the call
                // completes, and on the offline path too, so the holder points at the new call
                // even when it is never enqueued.
                callRef.element = call
            } catch (e: Throwable) {
                // Covers exceptions from registering the token, building the call or starting the
                // availability check; the callback is told first and the exception is then
                // recorded.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // Reached only when the refresh failed; the caller gets the error given at construction,
        // and the refresh exception itself is only logged generically.
        if (refreshResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
