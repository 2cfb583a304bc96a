/*
 * Turns the outcome of the training request into a single Result for the callback. onResponse
 * treats a 2xx response with a body as success. Any other response is classified by status code
 * and, where needed, by the message field of the JSON error body. onFailure maps transport
 * exceptions to connection errors, and every path calls the callback exactly once.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingWithSetsDto
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit [Callback] for the [TrainingServiceDataSource.training] endpoint.
 *
 * Handles three outcome paths:
 * 1. **Success** — maps an HTTP 2xx response to a [TrainingWithSetsDto] result; when the
 *    expected type is [Unit], a 2xx response succeeds without a body.
 * 2. **HTTP error** — maps 401 and 408 directly, otherwise decodes the raw error body,
 *    reads its `message` field and maps into the appropriate [NetworkServiceError] /
 *    [AuthenticationError] case.
 * 3. **Network failure** — translates [UnknownHostException] and [SocketTimeoutException] into
 *    typed [ConnectionFailure] variants.
 */
internal class TrainingResponseCallback(
    private val callback: (Result<TrainingWithSetsDto>) -> Unit,
) : Callback<TrainingWithSetsDto> {

    override fun onResponse(
        call: Call<TrainingWithSetsDto>,
        response: Response<TrainingWithSetsDto>,
    ) {
        // The status code is read from the raw OkHttp response, so it is available for both
        // successful and error responses.
        val code = response.raw().code
        // The body is taken only from successful responses, so a 204 or any other 2xx with no body
        // stays null and falls into the error branch below.
        val earlyResult = if (response.isSuccessful) response.body() else null
        val finalResult = when {
            TrainingWithSetsDto::class == Unit::class && code in 200..299 -> {
                Result.success(Unit as TrainingWithSetsDto)
            }
            earlyResult != null && code in 200..299 -> Result.success(earlyResult)
            else -> {
                // The early return hands the failure straight to the callback, so the final
                // callback(finalResult) runs only in the success cases.
                return callback(Result.failure(when (code) {
                    HttpURLConnection.HTTP_UNAUTHORIZED -> {
                        // Unauthorized
                        AuthenticationError.Unauthorized
                    }
                    // A 408 is reported as a timeout with no throwable attached, unlike the
                    // SocketTimeoutException path in onFailure.
                    HttpURLConnection.HTTP_CLIENT_TIMEOUT -> {
                        // Timeout
                        NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                    }
                    else -> {
                        // The error body is read once into a string, which is reused in the
                        // ServerError and InvalidResponse payloads.
                        val responseString = response.errorBody()?.string()
                        var json: JsonElement? = null
                        // If the body is not a JSON object, message stays null. A JSON object
                        // without a message field also leaves it null. Parse exceptions are
                        // recorded in Crashlytics and reset json to null.
                        val message = try {
                            json = JsonParser.parseString(responseString)
                            json?.asJsonObject?.get("message")?.asString
                        } catch (error: Throwable) {
                            Firebase.crashlytics.recordException(error)
                            json = null
                            null
                        }
                        // Any 5xx yields ServerError whatever the message; for example, a 503 with
                        // body {"message":"down"} gives ServerError(body, "down").
                        when (code) {
                            in 500..599 -> NetworkServiceError.ServerError(responseString, message)
                            else -> when (message) {
                                // For example, a 404 whose body has no message field produces
                                // InvalidResponse(404, body, json, null).
                                null -> NetworkServiceError.InvalidResponse(code, responseString, json, null)
                                else -> {
                                    // The comparison is case-insensitive and a prefix match, so
                                    // extra text after the unauthorized marker still maps to
                                    // AuthenticationError.Unauthorized.
                                    val errNormalized = message.uppercase()
                                    val unauthorizedNormalised = ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                                    if (errNormalized.startsWith(unauthorizedNormalised)) {
                                        // User is not authorized
                                        AuthenticationError.Unauthorized
                                    } else {
                                        // Unknown error
                                        return callback(
                                            Result.failure(
                                                NetworkServiceError.InvalidResponse(
                                                    code,
                                                    responseString,
                                                    json,
                                                    message,
                                                )
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }))
            }
        }
        callback(finalResult)
    }

    override fun onFailure(call: Call<TrainingWithSetsDto>, t: Throwable) {
        // Only these two exception types get specific connection failures; every other throwable
        // becomes a generic Failure wrapping t.
        val failure = when (t) {
            is UnknownHostException -> {
                // Cannot resolve host
                NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
            }
            is SocketTimeoutException -> {
                // Timeout
                NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
            }
            else -> NetworkServiceError.Failure(t)
        }
        callback(Result.failure(failure))
    }
}
