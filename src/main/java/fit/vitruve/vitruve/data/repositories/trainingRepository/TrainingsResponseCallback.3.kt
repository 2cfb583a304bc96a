/*
 * Turns the outcome of a trainings request into one Result passed to the callback. onResponse
 * treats a 2xx with a body as success and sorts every other response by status code and, for the
 * remaining codes, by the "message" field of the JSON error body. onFailure sorts transport
 * exceptions by type. Each path that completes ends in one callback call.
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
import fit.vitruve.vitruve.data.models.training.TrainingDto
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TrainingsResponseCallback(private val callback: (Result<List<TrainingDto>>) -> Unit) :
    Callback<List<TrainingDto>> {
    override fun onResponse(
        call: Call<List<TrainingDto>>,
        response: Response<List<TrainingDto>>,
    ) {
        val statusCode = response.raw().code
        // Non-2xx responses get a null body, so the first branch matches only a 2xx with a parsed
        // body; a 204 with no body falls through to the else branch.
        val body: List<TrainingDto>? = if (response.isSuccessful) response.body() else null
        callback(
            when {
                // A successful status without a body is treated as an error response
                body != null && statusCode in 200..299 -> {
                    Result.success(body)
                }

                // 401 maps straight to Unauthorized without reading the error body.
                statusCode == 401 -> {
                    Result.failure(AuthenticationError.Unauthorized)
                }

                statusCode == 408 -> {
                    // A 408 status is reported like a socket timeout, but with no cause exception.
                    Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                }

                else -> {
                    // The error body text is read once here and feeds both the JSON parse and the
                    // error values built below.
                    val errorBody: String? = response.errorBody()?.string()
                    
                    var errorMessage: String? = null

                    val jsonElement = try {
                        // A body that is not JSON or not an object, or a non-string message,
                        // throws; the catch leaves jsonElement null and errorMessage unset. A
                        // missing "message" key does not throw and only leaves errorMessage null.
                        val jsonElement: JsonElement? = JsonParser.parseString(errorBody)
                        errorMessage = jsonElement?.asJsonObject?.get("message")?.asString
                        
                        jsonElement
                    } catch (exception: Throwable) {
                        // Parse failures are recorded but not rethrown, so classification below
                        // still runs with null JSON.
                        Firebase.crashlytics.recordException(exception)
                        
                        null
                    }

                    val error = when {
                        // 5xx is checked first, so a 503 whose message matches the unauthorized
                        // prefix still becomes ServerError.
                        statusCode in 500..599 -> NetworkServiceError.ServerError(errorBody, errorMessage)
                        // Without a readable message the status, raw text and any parsed JSON are
                        // kept for the caller.
                        errorMessage == null -> NetworkServiceError.InvalidResponse(statusCode, errorBody, jsonElement, null)
                        // Case-insensitive prefix match on ErrorMessage.UNAUTHORIZED's raw value
                        // using Locale.ROOT, so the result does not depend on the device locale; a
                        // 403 carrying that message maps to Unauthorized.
                        errorMessage
                            .uppercase(locale = Locale.ROOT)
                            .startsWith(
                                ErrorMessage.UNAUTHORIZED.rawValue.uppercase(
                                    locale = Locale.ROOT,
                                )
                            )
                            -> AuthenticationError.Unauthorized
                        else -> NetworkServiceError.InvalidResponse(
                            statusCode = statusCode,
                            rawBody = errorBody,
                            body = jsonElement,
                            errorMessage = errorMessage,
                        )
                    }

                    Result.failure(error)
                }
            }
        )
    }

    /**
     * Host lookup failures and socket timeouts get their own ConnectionFailure kinds; any other
     * throwable is wrapped as a generic Failure with the cause kept.
     */
    override fun onFailure(call: Call<List<TrainingDto>>, t: Throwable) {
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
                callback(
                    Result.failure(
                        NetworkServiceError.Failure(t)
                    )
                )
            }
        }
    }
}
