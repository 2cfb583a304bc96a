/*
 * Reacts to the result of a token refresh by retrying a training deletion with the refreshed token
 * and reporting one Result to the callback. On success it registers a FirebaseTokenFactory for the
 * new token as the FirebaseToken singleton and builds a deleteTraining call with a bearer header.
 * It enqueues that call only after device connectivity and then backend availability both pass.
 * HTTP status codes, error bodies and transport exceptions are mapped to AuthenticationError or
 * NetworkServiceError. The built call is stored in the shared reference, and a failed refresh
 * returns the error supplied at construction.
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
 * call is a shared holder that the rebuilt request is written into, error is what the caller
 * receives when the refresh fails, and repository provides the data source that builds the retry.
 */
internal class TokenRetryHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String
) : Function1<Result<String>, Unit> {

    /**
     * Only one of the two branches below runs, because a Result holds either a value or an
     * exception.
     */
    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                // Register the new token after being refreshed
                registerSingleton(FirebaseToken::class, FirebaseTokenFactory(newToken))

                // The bearer header uses newToken, so the retried request is sent with the
                // refreshed credential and not the token held by this handler.
                val call = repository.trainingServiceDataSource.deleteTraining(
                    BearerToken(newToken).toString(),
                    trainingId
                )

                // An offline device fails straight away with NetworkUnavailable. Neither the
                // availability check nor the request runs in that case.
                val networkUtils = NetworkUtils()

                // If there is no connection, callback onFailure
                if (!networkUtils.isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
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
                                            ConnectionFailure.BackendServerUnreachable
                                        )
                                    )
                                )
                            } else {
                                // Retrofit performs the request off the calling thread and invokes
                                // exactly one of onResponse or onFailure.
                                call.enqueue(object : Callback<Unit> {
                                    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                                        // The code is taken from the raw OkHttp response, so it is
                                        // known for both successful and error replies.
                                        val responseCode = response.raw().code
                                        val body: Unit? = if (response.isSuccessful) response.body() else null

                                        // Every branch of this when calls the callback directly,
                                        // so each response produces exactly one result with no
                                        // shared exit.
                                        when {
                                            // With Unit as the expected body type, any code from
                                            // 200 to 299 reports success with Unit without looking
                                            // at the body, so an empty 2xx reply still succeeds.
                                            Unit::class.java == Unit::class.java && responseCode in 200..299 -> {
                                                callback(Result.success(Unit))
                                            }
                                            body != null && responseCode in 200..299 -> {
                                                callback(Result.success(body))
                                            }
                                            else -> {
                                                // 401 and 408 are mapped without reading the error
                                                // body. Every other non-2xx code falls to the else
                                                // branch, which parses the body.
                                                when (responseCode) {
                                                    401 -> callback(Result.failure(AuthenticationError.Unauthorized))
                                                    408 -> callback(
                                                        Result.failure(
                                                            NetworkServiceError.ConnectionError(
                                                                ConnectionFailure.Timeout(cause = null)
                                                            )
                                                        )
                                                    )
                                                    else -> {
                                                        // string() consumes the error body, so it is read
                                                        // once and the same text is used for parsing and for
                                                        // the error payload. It is null when no error body
                                                        // exists.
                                                        val responseBody = response.errorBody()?.string()

                                                        var errorMessage: String?
                                                        var responseBodyAsJsonElement: JsonElement?

                                                        try {
                                                            // Text that is not valid JSON, or JSON that is not
                                                            // an object, throws and goes to the catch. An object
                                                            // with no message field gives a null errorMessage
                                                            // but keeps the parsed element.
                                                            responseBodyAsJsonElement = JsonParser.parseString(responseBody)
                                                            errorMessage = responseBodyAsJsonElement?.asJsonObject
                                                                ?.get("message")
                                                                ?.asString
                                                        } catch(error: Throwable) {
                                                            // The parse problem is logged to Crashlytics but not
                                                            // surfaced to the caller. Both values become null,
                                                            // so the error built below carries only the raw body
                                                            // text.
                                                            Firebase.crashlytics.recordException(error)
                                                            responseBodyAsJsonElement = null
                                                            errorMessage = null
                                                        }

                                                        when {
                                                            // The 5xx range wins over any message. For example,
                                                            // a 502 is reported as ServerError with the raw body
                                                            // and parsed message, even when the message starts
                                                            // with the unauthorized text.
                                                            responseCode in 500..599 -> {
                                                                callback(
                                                                    Result.failure(
                                                                        NetworkServiceError.ServerError(
                                                                            responseBody,
                                                                            errorMessage
                                                                        )
                                                                    )
                                                                )
                                                            }
                                                            // This branch is reached only for codes outside 2xx,
                                                            // 401, 408 and 5xx, such as 400, 403 or 404, whose
                                                            // body parsed to an object with a message.
                                                            errorMessage != null -> {
                                                                // This prefix match ignores letter case. For
                                                                // example, a 403 whose message begins with the raw
                                                                // value of ErrorMessage.UNAUTHORIZED in any casing
                                                                // becomes Unauthorized rather than InvalidResponse.
                                                                if (errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                                                    callback(Result.failure(AuthenticationError.Unauthorized))
                                                                } else {
                                                                    callback(
                                                                        Result.failure(
                                                                            NetworkServiceError.InvalidResponse(
                                                                                responseCode,
                                                                                responseBody,
                                                                                responseBodyAsJsonElement,
                                                                                errorMessage
                                                                            )
                                                                        )
                                                                    )
                                                                }
                                                            }
                                                            else -> {
                                                                // This covers a non-JSON body, a JSON object without
                                                                // a message, and a missing error body. For example,
                                                                // a 404 with a plain text body gives null parsed
                                                                // element and null message.
                                                                callback(
                                                                    Result.failure(
                                                                        NetworkServiceError.InvalidResponse(
                                                                            responseCode,
                                                                            responseBody,
                                                                            responseBodyAsJsonElement,
                                                                            null
                                                                        )
                                                                    )
                                                                )
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Transport failures have no status code. A host that cannot
                                    // be resolved and a socket timeout become specific
                                    // ConnectionFailure cases, and anything else is wrapped in
                                    // Failure.
                                    override fun onFailure(call: Call<Unit>, error: Throwable) {
                                        when (error) {
                                            is UnknownHostException -> {
                                                callback(
                                                    Result.failure(
                                                        NetworkServiceError.ConnectionError(
                                                            ConnectionFailure.CannotResolveHost(
                                                                error
                                                            )
                                                        )
                                                    )
                                                )
                                            }
                                            is SocketTimeoutException -> {
                                                callback(
                                                    Result.failure(
                                                        NetworkServiceError.ConnectionError(
                                                            ConnectionFailure.Timeout(error)
                                                        )
                                                    )
                                                )
                                            }
                                            else -> callback(
                                                Result.failure(
                                                    NetworkServiceError.Failure(
                                                        error
                                                    )
                                                )
                                            )
                                        }
                                    }
                                })
                            }
                        }
                }

                // This runs whatever the network check decides, so the shared reference is
                // replaced even when the call is never enqueued because the device is offline or
                // the backend is unavailable.
                this.call.element = call
            } catch (error: Throwable) {
                // Exceptions thrown synchronously in the try, such as while registering the token
                // or creating the call, arrive here. The callback is told first and the error is
                // then recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }

        // The token refresh failed: report the original error
        result.onFailure { _ ->
            Log.e("retrofit", "Could not refresh token")
            // The refresh exception is ignored, and the caller receives the error captured at
            // construction.
            callback(Result.failure(error))
        }
    }
}
