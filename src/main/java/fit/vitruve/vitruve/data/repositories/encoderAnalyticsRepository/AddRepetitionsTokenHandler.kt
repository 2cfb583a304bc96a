/*
 * Finishes an add-repetitions upload after a token refresh. On a refreshed token it stores that
 * token, sends the request again with it and turns the HTTP outcome into a Result for the caller's
 * callback. The request only goes out after two checks in a row: local network availability first,
 * then an asynchronous backend reachability query. Each failing check reports its own
 * ConnectionError instead. On every branch that does not throw, the shared callHolder ends up
 * pointing at the retried call. If the refresh itself failed, the caller gets the error that first
 * triggered the refresh.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import okhttp3.ResponseBody

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.RepetitionsCountEntity
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Repeats the add-repetitions request once the token refresh has finished.
internal class AddRepetitionsTokenHandler(
    private val callback: (Result<ResponseBody>) -> Unit,
    private val callHolder: Ref.ObjectRef<Call<ResponseBody>>,
    private val originalError: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderId: String,
    private val repetitionsCountEntity: RepetitionsCountEntity
) : (Result<String>) -> Unit {

    /**
     * Only one of the onSuccess and onFailure blocks below fires, since a Result holds either a
     * value or an exception.
     */
    override fun invoke(refreshResult: Result<String>) {
        refreshResult.onSuccess {
            try {
            // The refreshed token string is registered as the FirebaseToken singleton before the
            // request is built, so later FirebaseToken lookups through the injection helpers get
            // the new value.
            registerSingleton(FirebaseToken::class) {
                FirebaseToken(it)
            }

            // The bearer header uses the fresh token from the refresh result, not the token
            // constructor field. Building the Retrofit call does not send it; sending only happens
            // in enqueue below.
            val call =  repository.encoderAnalyticsDataSource.addRepetitions(
                BearerToken(it).toString(),
                encoderId,
                repetitionsCountEntity
            )

            // Local connectivity is checked first. When it is missing, the call is still built and
            // stored in callHolder but never enqueued.
            if (!NetworkUtils().isNetworkAvailable()) {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
            } else {
                // Backend reachability is answered through a callback, so the enqueue and every
                // response path below run inside it, outside the surrounding try block.
                getInjected(AvailabilityRepository::class)
                    .isAvailable { isReachable ->
                        if (isReachable) {
                            // Retrofit's enqueue sends the request asynchronously and then calls
                            // exactly one of onResponse or onFailure.
                            call.enqueue(object : Callback<ResponseBody> {
                            override fun onResponse(
                                call: Call<ResponseBody>,
                                response: Response<ResponseBody>
                            ) {
                                // The status code comes from the raw response, so it is available
                                // for error replies too. The body is only taken when the status is
                                // successful.
                                val code = response.raw().code
                                val body = if (response.isSuccessful) response.body() else null

                                // Success needs both a 2xx code and a non-null body. For example,
                                // a 2xx reply whose body() is null does not match here and falls
                                // through to the error handling below.
                                val result: Result<ResponseBody> = when {
                                    (body != null
                                            || ResponseBody::class == Unit::class)
                                            && code in 200..299 -> {
                                        @Suppress("UNCHECKED_CAST")
                                        Result.success(body ?: Unit as ResponseBody)
                                    }
                                    else -> when (code) {
                                        // A 401 and a 408 are mapped straight from the status
                                        // code, without reading the error body.
                                        HttpURLConnection.HTTP_UNAUTHORIZED ->
                                            Result.failure(AuthenticationError.Unauthorized)
                                        HttpURLConnection.HTTP_CLIENT_TIMEOUT -> Result.failure(
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.Timeout(null)
                                            )
                                        )
                                        else -> {
                                            // For every other status, the error body is read as
                                            // text and parsed as a JSON object whose message field
                                            // becomes errorCode. A missing message field just
                                            // leaves errorCode null, without an exception.
                                            val errorText = response.errorBody()?.string()
                                            var jsonErrorBody: JsonElement? = null
                                            val errorCode = try {
                                                jsonErrorBody = JsonParser
                                                    .parseString(errorText)
                                                jsonErrorBody
                                                    ?.asJsonObject
                                                    ?.get("message")
                                                    ?.asString
                                            } catch (t: Throwable) {
                                                // Malformed JSON, a non-object body or a non-string
                                                // message throws above. The exception is sent to
                                                // Crashlytics, and jsonErrorBody is reset so the
                                                // error built below never carries a partly parsed
                                                // element.
                                                Firebase.crashlytics.recordException(t)
                                                jsonErrorBody = null
                                                null
                                            }
                                            // Server errors are classified by status range before
                                            // the message matters. For example, a 503 with body
                                            // {"message":"down"} gives ServerError(errorText,
                                            // "down").
                                            if (code in 500..599) {
                                                Result.failure(
                                                    NetworkServiceError.ServerError(
                                                        errorText,
                                                        errorCode
                                                    )
                                                )
                                            } else if (errorCode == null) {
                                                // A non-5xx failure without a readable message is
                                                // reported as an invalid response carrying the
                                                // status, the raw text and whatever JSON was parsed.
                                                Result.failure(
                                                    NetworkServiceError.InvalidResponse(
                                                        code,
                                                        errorText,
                                                        jsonErrorBody,
                                                        errorCode
                                                    )
                                                )
                                            } else {
                                                // The message is checked case-insensitively for
                                                // starting with ErrorMessage.UNAUTHORIZED.rawValue.
                                                // A status other than 401, 408 or 5xx whose message
                                                // begins that way gets the same
                                                // AuthenticationError.Unauthorized as a 401; any
                                                // other message gives InvalidResponse.
                                                if (!errorCode.uppercase()
                                                        .startsWith(
                                                            ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                                                        )
                                                ) {
                                                    Result.failure(
                                                        NetworkServiceError.InvalidResponse(
                                                            code,
                                                            errorText,
                                                            jsonErrorBody,
                                                            errorCode
                                                        )
                                                    )
                                                } else {
                                                    Result.failure(AuthenticationError.Unauthorized)
                                                }
                                            }
                                        }
                                    }
                                }
                                callback(result)
                            }

                            // Failures with no HTTP response are split by exception type.
                            // Host-resolution errors and socket timeouts get specific
                            // ConnectionError causes, and anything else is wrapped as a generic
                            // Failure.
                            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                if (t is UnknownHostException) {
                                    callback(
                                        Result.failure(
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.CannotResolveHost(
                                                    t
                                                )
                                            )
                                        )
                                    )
                                } else if (t is SocketTimeoutException) {
                                    callback(
                                        Result.failure(
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.Timeout(
                                                    t
                                                )
                                            )
                                        )
                                    )
                                } else {
                                    callback(Result.failure(NetworkServiceError.Failure(t)))
                                }
                            }
                        })
                        } else {
                            // The backend was reported unreachable, so the built call is never
                            // enqueued.
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable
                                    )
                                )
                            )
                        }
                    }
                }

            // This runs after the network check and the availability query have been started. So
            // on every branch that did not throw, callHolder points at the new call, even when
            // that call was never sent.
            callHolder.element = call
            } catch (t: Throwable) {
                // Exceptions thrown while registering the token, building the call or starting the
                // checks land here. They become a generic Failure for the caller and are recorded
                // in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(t)))
                Firebase.crashlytics.recordException(t)
            }
        }

        // A failed refresh is only logged. Its own exception is dropped, and the caller receives
        // originalError, the error that led to the refresh.
        refreshResult.onFailure {
            Log.e(
                "retrofit",
                "Could not refresh token"
            )

            callback(Result.failure(originalError))
        }
    }
}
