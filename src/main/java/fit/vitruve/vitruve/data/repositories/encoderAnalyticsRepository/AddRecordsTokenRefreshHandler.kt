/*
 * Retries an add-records upload after a token refresh and reports the outcome to the waiting
 * callback as a Result<ResponseBody>. When the refresh succeeds, it registers the new token,
 * builds a new call with it, checks the local network and then backend availability, and only then
 * enqueues the call. The retried response is mapped by status code to the body or to a typed
 * NetworkServiceError or AuthenticationError. The new call is stored in the shared callRef. A
 * failed refresh reports the error from the original request.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import okhttp3.ResponseBody
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.encoder.AddRecordsEntity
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

// Handles the outcome of a token refresh: on success the add-records request is retried,
// on failure the original error is reported to the callback.
class AddRecordsTokenRefreshHandler(
    private val callback: (Result<ResponseBody>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ResponseBody>?>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderId: String,
    private val addRecordsEntity: AddRecordsEntity
) : (Result<String>) -> Unit {
    /**
     * Exactly one of the two branches below runs, because a successful Result has no exception and
     * a failed one is not a success.
     */
    override fun invoke(nextResult: Result<String>) {
        if (nextResult.isSuccess) {
            val newToken = nextResult.getOrThrow()
            // Any exception thrown while this block runs becomes a NetworkServiceError.Failure for
            // the callback and is recorded in Crashlytics. That covers registration, building the
            // call, the network check and the availability request.
            runCatching {
                // Registration happens before the retry is sent, so the refreshed token is
                // registered even when the retry fails.
                registerSingleton<FirebaseToken>(
                    object : (() -> FirebaseToken) {
                        override fun invoke(): FirebaseToken {
                            return FirebaseToken(newToken)
                        }
                    }
                )

                // Only the token changes from the first attempt; the encoder id and entity are the
                // same. Creating the Call does not send it.
                val nextCall = repository.encoderAnalyticsDataSource.addRecords(
                    BearerToken(newToken).toString(),
                    encoderId,
                    addRecordsEntity
                )
                // With no local network the call is never enqueued, yet it is still stored in
                // callRef below.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    // Runs when the availability repository answers. A false answer fails with
                    // BackendServerUnreachable, and nothing is sent.
                    val availabilityCallback: (Boolean) -> Unit = { available ->
                        if (!available) {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable
                                    )
                                )
                            )
                        } else {
                            nextCall.enqueue(object : Callback<ResponseBody> {
                                override fun onResponse(
                                    call: Call<ResponseBody>,
                                    response: Response<ResponseBody>
                                ) {
                                    val statusCode = response.raw().code
                                    // Retrofit fills body() only for 2xx responses, so for errors
                                    // the details come from errorBody() instead.
                                    val body = if (response.isSuccessful) response.body() else null

                                    val result = when {
                                        ResponseBody::class == Unit::class && statusCode in 200..299 -> {
                                            Result.success(Unit as ResponseBody)
                                        }

                                        // A 2xx with a null body, such as a 204, misses this
                                        // branch. It has no error body and so no message, so it
                                        // ends as InvalidResponse with a null message.
                                        body != null && statusCode in 200..299 -> {
                                            Result.success(body)
                                        }

                                        else -> {
                                            when (statusCode) {
                                                401 -> {
                                                    Result.failure(AuthenticationError.Unauthorized)
                                                }

                                                // An HTTP 408 counts as a timeout with a null cause,
                                                // because no exception was thrown, unlike the
                                                // SocketTimeoutException path in onFailure.
                                                408 -> {
                                                    Result.failure(
                                                        NetworkServiceError.ConnectionError(
                                                            ConnectionFailure.Timeout(null)
                                                        )
                                                    )
                                                }

                                                else -> {
                                                    // string() consumes the error body, so it is read
                                                    // once here and the same text goes into every error
                                                    // built below. It is null when there is no error
                                                    // body.
                                                    val errorBodyString =
                                                        response.errorBody()?.string()

                                                    // Both the parsed body and its message are dropped if any step fails
                                                    var json: JsonElement? = null
                                                    val message =
                                                        try {
                                                            // For example, {"message":"Not found"} keeps json
                                                            // and gives message "Not found". {"error":"x"} keeps
                                                            // json but leaves message null. A JSON array makes
                                                            // asJsonObject throw, so both end null.
                                                            json = JsonParser.parseString(
                                                                errorBodyString
                                                            )
                                                            json?.asJsonObject?.get("message")?.asString
                                                        } catch (e: Throwable) {
                                                            Firebase.crashlytics.recordException(e)
                                                            json = null
                                                            null
                                                        }

                                                    when {
                                                        // This is checked first, so any 5xx becomes
                                                        // ServerError even when its message would match the
                                                        // unauthorized prefix.
                                                        statusCode in 500..599 -> Result.failure(
                                                            NetworkServiceError.ServerError(
                                                                errorBodyString,
                                                                message
                                                            )
                                                        )

                                                        // For example, a 404 with body {"error":"x"} lands
                                                        // here, keeping the parsed json with a null message.
                                                        message == null -> Result.failure(
                                                            NetworkServiceError.InvalidResponse(
                                                                statusCode,
                                                                errorBodyString,
                                                                json,
                                                                null
                                                            )
                                                        )

                                                        // Compares the message case-insensitively against
                                                        // the start of ErrorMessage.UNAUTHORIZED's raw
                                                        // value. A 403 whose message begins with that text,
                                                        // in any letter case, becomes Unauthorized. A 403
                                                        // with "Invalid id" becomes InvalidResponse carrying
                                                        // that message.
                                                        !message.uppercase()
                                                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> Result.failure(
                                                            NetworkServiceError.InvalidResponse(
                                                                statusCode,
                                                                errorBodyString,
                                                                json,
                                                                message
                                                            )
                                                        )

                                                        else -> Result.failure(
                                                            AuthenticationError.Unauthorized
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    callback(result)
                                }

                                override fun onFailure(
                                    call: Call<ResponseBody>,
                                    t: Throwable
                                ) {
                                    // These are transport failures with no HTTP response. Host
                                    // resolution and socket timeouts get their own
                                    // ConnectionFailure kinds that carry the exception; anything
                                    // else is wrapped as a generic Failure.
                                    when (t) {
                                        is UnknownHostException -> {
                                            callback(
                                                Result.failure(
                                                    NetworkServiceError.ConnectionError(
                                                        ConnectionFailure.CannotResolveHost(t)
                                                    )
                                                )
                                            )
                                        }

                                        is SocketTimeoutException -> {
                                            callback(
                                                Result.failure(
                                                    NetworkServiceError.ConnectionError(
                                                        ConnectionFailure.Timeout(t)
                                                    )
                                                )
                                            )
                                        }

                                        else -> {
                                            callback(Result.failure(NetworkServiceError.Failure(t)))
                                        }
                                    }
                                }

                            })
                        }
                    }
                    getInjected<AvailabilityRepository>().isAvailable(availabilityCallback)
                }
                // Assigned once isAvailable returns, whether or not the call was enqueued. If the
                // block completes, the shared reference points at the retried call.
                callRef.element = nextCall
            }.onFailure { e ->
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // Only a failed refresh reaches this point. The refresh's own exception is dropped, and
        // the error from the original request is passed on instead.
        nextResult.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
