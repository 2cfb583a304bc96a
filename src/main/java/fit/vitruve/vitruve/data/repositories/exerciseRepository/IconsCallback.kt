/*
 * Turns the outcome of an enqueued icons request into one Result for the stored callback.
 * onResponse accepts only a 2xx status with a non-null body as success. Other responses are
 * classified by status code and, where needed, by the "message" field of the JSON error body.
 * onFailure maps transport exceptions to connection errors or a generic Failure. Every path calls
 * the callback once and then stops.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseIconDto

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class IconsCallback(
    private val callback: (Result<List<ExerciseIconDto>>) -> Unit,
) : Callback<List<ExerciseIconDto>?> {
    override fun onResponse(
        call: Call<List<ExerciseIconDto>?>,
        response: Response<List<ExerciseIconDto>?>,
    ) {
        val statusCode = response.raw().code
        // The body is read only for successful responses; for other responses the error body is
        // read further down.
        val responseData =
            if (response.isSuccessful) {
                response.body()
            } else {
                null
            }

        if (List::class.java == Unit::class.java && statusCode in 200..299) {
            @Suppress("UNCHECKED_CAST")
            callback(Result.success(Unit as List<ExerciseIconDto>))
            return
        }

        // A 2xx with a null body, such as a 204, also takes this path. Its errorBody is null, so
        // the parse fails, the failure is recorded, and the result is InvalidResponse(204, null,
        // null, null).
        if (responseData == null || statusCode !in 200..299) {
            val error =
                when (statusCode) {
                    HttpURLConnection.HTTP_UNAUTHORIZED -> AuthenticationError.Unauthorized
                    HttpURLConnection.HTTP_CLIENT_TIMEOUT -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                    else -> {
                        // The error body is read once into a string, and that string is used both
                        // for parsing and for the error values.
                        val responseBodyStr = response.errorBody()?.string()
                        var jsonElement: JsonElement? = null
                        var errorMessage: String? = null
                        try {
                            jsonElement = JsonParser.parseString(responseBodyStr)
                            errorMessage = jsonElement?.asJsonObject?.get("message")?.asString
                        } catch (e: Throwable) {
                            Firebase.crashlytics.recordException(e)
                            jsonElement = null
                        }

                        // Any 5xx, for example 503, becomes a ServerError carrying the raw body
                        // and the extracted message, whatever that message says.
                        if (statusCode in 500..599) {
                            NetworkServiceError.ServerError(responseBodyStr, errorMessage)
                        } else {
                            // For other codes, a message that starts with
                            // ErrorMessage.UNAUTHORIZED's raw value, compared without regard to
                            // case, is also treated as Unauthorized, for example on a 403.
                            if (errorMessage != null &&
                                errorMessage.uppercase()
                                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                            ) {
                                AuthenticationError.Unauthorized
                            } else {
                                // Other client errors, such as a 404, report InvalidResponse with
                                // everything gathered and return at once, because this branch
                                // produces no value for the shared failure call below.
                                callback(
                                    Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            statusCode,
                                            responseBodyStr,
                                            jsonElement,
                                            errorMessage,
                                        ),
                                    ),
                                )
                                return
                            }
                        }
                    }
                }
            callback(Result.failure(error))
            return
        }
        callback(Result.success(responseData))
    }

    override fun onFailure(
        call: Call<List<ExerciseIconDto>?>,
        t: Throwable,
    ) {
        // These exceptions mean no response arrived. An unresolved host or a socket timeout
        // becomes a ConnectionError that keeps the cause, and anything else is wrapped in Failure.
        when (t) {
            is UnknownHostException ->
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.CannotResolveHost(
                                t,
                            ),
                        ),
                    ),
                )
            is SocketTimeoutException ->
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(
                                t,
                            ),
                        ),
                    ),
                )
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
