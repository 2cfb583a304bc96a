/*
 * Handles the result of a token refresh by retrying a training deletion with the new token and
 * reporting one Result through the callback. On a successful refresh it registers the new
 * FirebaseToken singleton and builds a deleteTraining call with a bearer header. It then checks
 * device connectivity, then backend availability, and only after both pass does it enqueue the
 * call. HTTP replies and transport failures are turned into AuthenticationError or
 * NetworkServiceError values. The built call is written into the shared call reference. A failed
 * refresh reports the error given at construction, not the refresh error.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.BearerToken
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

import kotlin.Result
import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * call is a shared holder that receives the rebuilt request, error is what the caller gets if the
 * refresh fails, and repository supplies the training data source used to build the retry.
 */
internal class TokenRefreshHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String
) : Function1<Result<String>, Unit> {

    /**
     * Only one of the two branches below runs, because a Result is either a success or a failure.
     */
    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                // Register a new token after being refreshed
                registerSingleton(FirebaseToken::class) { FirebaseToken(newToken) }

                // The bearer header is built from newToken, so the retry carries the refreshed
                // credential and not the token held by this handler.
                val call = repository.trainingServiceDataSource.deleteTraining(
                    BearerToken(newToken).toString(),
                    trainingId
                )

                // Connectivity is checked before the backend is asked, so an offline device fails
                // at once with NetworkUnavailable and the call is never enqueued.
                val networkUtils = NetworkUtils()

                // If there is no connection, callback onFailure
                if (!networkUtils.isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(networkFailure = ConnectionFailure.NetworkUnavailable)
                        )
                    )
                } else {
                    // Check for availability
                    getInjected(AvailabilityRepository::class)
                        .isAvailable { isAvailable: Boolean ->
                            if (!isAvailable) {
                                // If the server is not available the request can't be made so there is an error
                                callback(
                                    Result.failure(
                                        NetworkServiceError.ConnectionError(
                                            networkFailure = ConnectionFailure.BackendServerUnreachable
                                        )
                                    )
                                )
                            } else {
                                // Retrofit runs the request asynchronously and delivers exactly
                                // one of onResponse or onFailure for it.
                                call.enqueue(object : Callback<Unit> {
                                    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                                        // The status code comes from the raw OkHttp response, so
                                        // it is available for both successful and error replies.
                                        val responseCode = response.raw().code
                                        var body: Unit? = if (response.isSuccessful) response.body() else null

                                        // Because the expected body type is Unit, any code from
                                        // 200 to 299 sets the body to Unit, so a 2xx reply with no
                                        // body still reports success.
                                        if (Unit::class.java == Unit::class.java && responseCode in 200..299) {
                                            body = Unit
                                        }

                                        if (body != null && responseCode in 200..299) {
                                            callback(Result.success(body))
                                        } else {
                                            val returnedError: Result<Unit>
                                            // Non-2xx codes are sorted in order: 401 and 408 map
                                            // straight to errors without reading the error body,
                                            // and every other code parses the body first.
                                            when (responseCode) {
                                                401 -> {
                                                    returnedError = Result.failure(AuthenticationError.Unauthorized)
                                                }
                                                408 -> {
                                                    returnedError = Result.failure(
                                                        NetworkServiceError.ConnectionError(
                                                            networkFailure = ConnectionFailure.Timeout(null)
                                                        )
                                                    )
                                                }
                                                else -> {
                                                    // errorBody().string() consumes the body, so the
                                                    // text is read once here and reused for parsing and
                                                    // for the error payload. It is null when there is no
                                                    // error body.
                                                    val responseBody = response.errorBody()?.string()
                                                    var errorMessage: String?
                                                    var responseBodyAsJsonElement: JsonElement?

                                                    try {
                                                        // Input that cannot be parsed, or JSON that is not
                                                        // an object, throws here and goes to the catch. An
                                                        // object with no message field leaves errorMessage
                                                        // null but keeps the parsed element.
                                                        responseBodyAsJsonElement = JsonParser.parseString(responseBody)
                                                        errorMessage = responseBodyAsJsonElement?.asJsonObject
                                                            ?.get("message")
                                                            ?.asString
                                                    } catch(error: Throwable) {
                                                        // Parse problems are recorded to Crashlytics but not
                                                        // passed to the caller. Both values fall back to
                                                        // null, so the branches below still build an error
                                                        // from the raw body.
                                                        Firebase.crashlytics.recordException(error)
                                                        responseBodyAsJsonElement = null
                                                        errorMessage = null
                                                    }

                                                    // 5xx is checked before the message. For example, a
                                                    // 503 becomes ServerError with the raw body and any
                                                    // parsed message, even if that message starts with
                                                    // the unauthorized text.
                                                    if (responseCode in 500..599) {
                                                        returnedError = Result.failure(
                                                            NetworkServiceError.ServerError(
                                                                responseBody,
                                                                errorMessage
                                                            )
                                                        )
                                                    } else if (errorMessage != null) {
                                                        // This is a prefix match that ignores letter case.
                                                        // For example, a 403 whose message begins with the
                                                        // raw value of ErrorMessage.UNAUTHORIZED in any
                                                        // casing is reported as Unauthorized.
                                                        if (errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                                            returnedError = Result.failure(AuthenticationError.Unauthorized)
                                                        } else {
                                                            callback(
                                                                Result.failure(
                                                                    NetworkServiceError.InvalidResponse(
                                                                        code = responseCode,
                                                                        httpBody = responseBody,
                                                                        parsedBody = responseBodyAsJsonElement,
                                                                        backendMessage = errorMessage
                                                                    )
                                                                )
                                                            )
                                                            // returnedError is never assigned on this path. The
                                                            // early return satisfies Kotlin's
                                                            // definite-assignment rule and keeps the shared
                                                            // callback below from firing a second time.
                                                            return
                                                        }
                                                    } else {
                                                        // For example, a 404 with a non-JSON body arrives
                                                        // here with parsedBody and backendMessage both null.
                                                        // A JSON object without a message keeps its parsed
                                                        // element.
                                                        returnedError = Result.failure(
                                                            NetworkServiceError.InvalidResponse(
                                                                code = responseCode,
                                                                httpBody = responseBody,
                                                                parsedBody = responseBodyAsJsonElement,
                                                                backendMessage = null
                                                            )
                                                        )
                                                    }
                                                }
                                            }
                                            // This is the single exit for every non-2xx path that
                                            // assigned returnedError.
                                            callback(returnedError)
                                        }
                                    }

                                    // Transport failures carry no HTTP code. Unresolvable hosts
                                    // and socket timeouts get their own ConnectionFailure cases,
                                    // and any other throwable is wrapped as Failure.
                                    override fun onFailure(call: Call<Unit>, error: Throwable) {
                                        if (error is UnknownHostException) {
                                            callback(
                                                Result.failure(
                                                    NetworkServiceError.ConnectionError(
                                                        networkFailure = ConnectionFailure.CannotResolveHost(error)
                                                    )
                                                )
                                            )
                                        } else if (error is SocketTimeoutException) {
                                            callback(
                                                Result.failure(
                                                    NetworkServiceError.ConnectionError(
                                                        networkFailure = ConnectionFailure.Timeout(error)
                                                    )
                                                )
                                            )
                                        } else {
                                            callback(Result.failure(NetworkServiceError.Failure(error)))
                                        }
                                    }
                                })
                            }
                        }
                }

                // This runs whatever the connectivity check decides, so the reference is replaced
                // even when the call is never enqueued because the device is offline or the server
                // is unavailable.
                this.call.element = call
            } catch (error: Throwable) {
                // Exceptions thrown synchronously inside the try, such as while registering the
                // token or building the call, land here. The caller is notified first, then the
                // error is logged to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }

        // The token refresh failed: report the original error
        result.onFailure { _: Throwable ->
            Log.e("retrofit", "Could not refresh token")
            // The refresh failure itself is discarded, and the caller gets the error passed in at
            // construction.
            callback(Result.failure(error))
        }
    }
}
