/*
 * Turns the Retrofit outcome of an exercise-list request into a single Result delivered to the
 * callback. onResponse returns the body on a 2xx response with content. Otherwise it picks an
 * error from the status code and, for most codes, from a "message" field parsed out of the JSON
 * error body. onFailure handles requests that got no HTTP response, sorting transport exceptions
 * into connection errors. Every path through either method calls the callback exactly once.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RetryExerciseListCallback(
    private val callback: (Result<List<ExerciseDto>>) -> Unit
) : Callback<List<ExerciseDto>> {
    override fun onResponse(
        call: Call<List<ExerciseDto>>,
        response: Response<List<ExerciseDto>>
    ) {
        val callback = this.callback
        // The raw OkHttp status code drives every branch below, including the success check.
        val httpCode = response.raw().code
        // Error responses carry their content in errorBody instead, so body stays null for them.
        val body = if (response.isSuccessful) response.body() else null

        // return immediately on a successful response with a body
        if (body != null && httpCode in 200..299) {
            callback(Result.success(body))
            return
        }

        // handle different http status codes
        val error: Throwable = when (httpCode) {
            HttpURLConnection.HTTP_UNAUTHORIZED -> AuthenticationError.Unauthorized
            HttpURLConnection.HTTP_CLIENT_TIMEOUT -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
            else -> {
                // parse the error message from the response body
                val body = response.errorBody()?.string()
                var element: JsonElement? = null
                val message = try {
                    element = JsonParser.parseString(body)
                    element?.asJsonObject?.get("message")?.asString
                } catch (any: Throwable) {
                    // Any parse or access failure counts as having no message. For example, a JSON
                    // array body parses, then asJsonObject throws, so element is reset to null and
                    // never forwarded.
                    Firebase.crashlytics.recordException(any)
                    element = null
                    null
                }
                // Codes 500 to 599 always become ServerError with the raw body, even when message
                // is null; all other codes depend on the message.
                when (httpCode) {
                    in HttpURLConnection.HTTP_INTERNAL_ERROR..599 -> {
                        return callback(
                            Result.failure(
                                NetworkServiceError.ServerError(
                                    body,
                                    message
                                )
                            )
                        )
                    }
                    else -> {
                        // For example, a 404 whose body is not a JSON object yields
                        // InvalidResponse(404, body, null, null).
                        if (message == null) {
                            return callback(
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        httpCode,
                                        body,
                                        element,
                                        null
                                    )
                                )
                            )
                        }
                        when {
                            // This is a prefix match that ignores case, so extra text after the
                            // unauthorized marker still maps to Unauthorized, which falls out of
                            // the when expressions as the value of error.
                            message.uppercase(Locale.ROOT)
                                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)) -> {
                                AuthenticationError.Unauthorized
                            }
                            else -> {
                                // Only the message is upper-cased here. It must equal one raw
                                // value exactly to become a FetchExercisesError; otherwise it is
                                // kept in the InvalidResponse below.
                                when (message.uppercase(Locale.ROOT)) {
                                    ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> FetchExercisesError.NotEnoughPermissions()
                                    ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> FetchExercisesError.UserMustBeAthlete()
                                    ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> FetchExercisesError.ErrorCreatingExercise()
                                    else -> null
                                }?.let { return callback(Result.failure(it)) }

                                return callback(
                                    Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            httpCode,
                                            body,
                                            element,
                                            message
                                        )
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
        // return the resolved error
        return callback(Result.failure(error))
    }

    /**
     * Called when no HTTP response arrived: UnknownHostException maps to CannotResolveHost,
     * SocketTimeoutException to Timeout keeping its cause, and anything else to a generic Failure.
     */
    override fun onFailure(call: Call<List<ExerciseDto>>, t: Throwable) {
        when (t) {
            is UnknownHostException ->
                this.callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.CannotResolveHost(
                                t
                            )
                        )
                    )
                )
            is SocketTimeoutException -> this.callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(
                            t
                        )
                    )
                )
            )
            else -> this.callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
