/*
 * Maps the response or transport failure of an icons request to one Result for the stored
 * callback. A response counts as success only when its status is 2xx and its body is non-null.
 * Failed responses go through a status switch, and unclassified codes go through a parse of the
 * JSON error body for a "message" string. onFailure sorts thrown exceptions into host-resolution,
 * timeout or generic failures. The callback is called once per outcome.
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

class IconsRetryCallback(private val callback: (Result<List<ExerciseIconDto>>) -> Unit) :
    Callback<List<ExerciseIconDto>?> {
    override fun onResponse(
        call: Call<List<ExerciseIconDto>?>,
        response: Response<List<ExerciseIconDto>?>,
    ) {
        val statusCode = response.raw().code
        // For responses that are not successful, body() is skipped and the error body is examined
        // instead.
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
        // This path also catches a successful status with no body. A 204, for example, has a null
        // errorBody, fails parsing and yields InvalidResponse(204, null, null, null).
        if (responseData == null || statusCode !in 200..299) {
            val error =
                when (statusCode) {
                    HttpURLConnection.HTTP_UNAUTHORIZED -> AuthenticationError.Unauthorized
                    HttpURLConnection.HTTP_CLIENT_TIMEOUT -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                    else -> {
                        // The error body string is kept so that both the parser and the reported
                        // errors use the same text.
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

                        // Every status from 500 to 599 maps to ServerError, regardless of the
                        // message.
                        if (statusCode in 500..599) {
                            NetworkServiceError.ServerError(responseBodyStr, errorMessage)
                        } else {
                            // A case-insensitive prefix match against ErrorMessage.UNAUTHORIZED's
                            // raw value turns a non-5xx error such as a 403 into Unauthorized.
                            if (errorMessage != null &&
                                errorMessage.uppercase()
                                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                            ) {
                                AuthenticationError.Unauthorized
                            } else {
                                // Codes that match nothing else, for example a 404, go straight to
                                // the callback as InvalidResponse with status, body, element and
                                // message, then return, bypassing the failure call at the end.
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
        // Exceptions thrown before any response arrived are mapped by type: UnknownHostException
        // and SocketTimeoutException become ConnectionError variants holding the cause, and
        // everything else is wrapped in Failure.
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
