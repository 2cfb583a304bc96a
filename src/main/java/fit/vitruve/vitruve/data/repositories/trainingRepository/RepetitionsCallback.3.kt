/*
 * Maps the outcome of a Retrofit call for a list of RepetitionDto into one Result and passes it to
 * the wrapped callback. onResponse handles replies that reached the server. A 2xx with a non-null
 * body succeeds. Any other reply becomes an AuthenticationError or NetworkServiceError, chosen
 * from the status code and, when needed, the "message" field of the JSON error body. onFailure
 * handles calls that produced no response and classes them by exception type. Each path invokes
 * the callback exactly once.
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
import fit.vitruve.vitruve.data.models.training.RepetitionDto
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RepetitionsCallback(
    private val callback: (Result<List<RepetitionDto>>) -> Unit,
) : Callback<List<RepetitionDto>> {
    override fun onResponse(
        call: Call<List<RepetitionDto>>,
        response: Response<List<RepetitionDto>>,
    ) {
        val statusCode = response.raw().code
        // Only a Unit-typed call may succeed without a body
        val emptyAllowed = List::class == Unit::class && (statusCode in 200..299)
        val success =
            when {
                emptyAllowed -> Unit as List<RepetitionDto>
                response.isSuccessful -> response.body()
                else -> null
            }

        // A 2xx response whose body is null does not pass this test, so it drops to the error
        // mapping below with its 2xx status.
        if (success != null && statusCode in 200..299) {
            @Suppress("UNCHECKED_CAST")
            callback(Result.success(success as List<RepetitionDto>))
            return
        }

        val error =
            when (statusCode) {
                HttpURLConnection.HTTP_UNAUTHORIZED -> AuthenticationError.Unauthorized
                // A 408 maps to Timeout with no throwable, while a socket timeout in onFailure
                // carries its exception.
                HttpURLConnection.HTTP_CLIENT_TIMEOUT ->
                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                else -> {
                    val json = response.errorBody()?.string()
                    var jsonElement: JsonElement? = null
                    // Parse errors are recorded to Crashlytics and swallowed. For example, a 400
                    // with body [1,2] parses, but asJsonObject throws on the array, so jsonElement
                    // is reset to null and the result is InvalidResponse(400, json, null, null).
                    val errorMessage =
                        try {
                            jsonElement = JsonParser.parseString(json)
                            jsonElement?.asJsonObject?.get("message")?.asString
                        } catch (e: Throwable) {
                            Firebase.crashlytics.recordException(e)
                            jsonElement = null
                            null
                        }
                    when {
                        // The 5xx check comes before the message checks, so a 502 with
                        // {"message":"down"} becomes ServerError(json, "down") whatever the
                        // message says.
                        statusCode in 500..599 -> NetworkServiceError.ServerError(json, errorMessage)
                        errorMessage == null -> NetworkServiceError.InvalidResponse(statusCode, json, jsonElement, null)
                        // The prefix test ignores case, so a status other than 401, 408 or 5xx can
                        // still be reported as Unauthorized when the server's message starts with
                        // that text.
                        errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                            AuthenticationError.Unauthorized

                        else ->
                            NetworkServiceError.InvalidResponse(statusCode, json, jsonElement, errorMessage)
                    }
                }
            }
        callback(Result.failure(error))
    }

    override fun onFailure(
        call: Call<List<RepetitionDto>>,
        t: Throwable,
    ) {
        if (t is UnknownHostException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
        } else if (t is SocketTimeoutException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
        } else {
            callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
