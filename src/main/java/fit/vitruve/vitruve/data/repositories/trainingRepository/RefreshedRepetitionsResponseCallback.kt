/*
 * Turns a Retrofit response for a repetitions request into a Result and passes it to the wrapped
 * callback once per onResponse or onFailure call. onResponse works from the HTTP status. A 2xx
 * with a body succeeds, and 401 and 408 map straight to fixed errors. Every other case reads the
 * error body, tries to pull a JSON "message" field from it, and picks a server, authorization or
 * invalid-response error. onFailure maps transport exceptions to connection errors. The mapping
 * matches RepetitionsResponseCallback branch for branch.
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

class RefreshedRepetitionsResponseCallback(private val callback: (Result<List<RepetitionDto>>) -> Unit): Callback<List<RepetitionDto>> {

    override fun onResponse(call: Call<List<RepetitionDto>>, response: Response<List<RepetitionDto>>) {
        val code = response.code()
        // The body is read only for successful responses, so data is null for every non-2xx code
        // and also for a 2xx whose body is null.
        val data = if (response.isSuccessful) response.body() else null
        when {
            // Success without a body, only when the expected type is Unit
            Unit::class == List::class && code in 200..299 -> {
                @Suppress("UNCHECKED_CAST")
                callback(Result.success( Unit as List<RepetitionDto>))
            }

            // A 2xx without a body does not match here: a 204 with no body falls to the else
            // branch, where errorBody() is null, parsing fails, and the result is
            // InvalidResponse(204, null, null, null).
            data != null && code in 200..299 -> {
                callback(Result.success(data))
            }

            // Checked before the generic branch, so a 401 never reaches error-body parsing.
            code == HttpURLConnection.HTTP_UNAUTHORIZED -> {
                callback(Result.failure(AuthenticationError.Unauthorized))
            }

            code == HttpURLConnection.HTTP_CLIENT_TIMEOUT -> {
                // An HTTP 408 carries no exception, hence the null cause.
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
            }

            else -> {
                // string() consumes the error body, so it is read once here and the same text is
                // reused for parsing and for every error value below.
                val rawError = response.errorBody()?.string()
                var element: JsonElement? = null
                val serverMessage = try {
                    element = JsonParser.parseString(rawError)
                    element?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    // Any parse problem, such as a null, non-JSON or non-object body, or a message
                    // that is not a string, is recorded and leaves both element and serverMessage
                    // null.
                    Firebase.crashlytics.recordException(e)
                    element = null
                    null
                }

                // Any 5xx becomes ServerError whatever the body says, so the unauthorized-message
                // check below only applies to other codes.
                if (code in 500..599) {
                    callback(Result.failure(NetworkServiceError.ServerError(
                        rawError,
                        serverMessage
                    )))
                } else if (serverMessage != null && serverMessage.uppercase().startsWith(
                        ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                    // A non-5xx error whose message starts with the UNAUTHORIZED text, compared
                    // without case, is reported the same way as a 401.
                    callback(Result.failure(AuthenticationError.Unauthorized))
                } else {
                    callback(Result.failure(NetworkServiceError.InvalidResponse(code, rawError, element, serverMessage)))
                }
            }
        }
    }

    override fun onFailure(call: Call<List<RepetitionDto>>, t: Throwable) {
        // Exceptions are sorted by type, and any unmatched type is kept as the cause inside a
        // generic Failure.
        when (t) {
            is UnknownHostException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            }

            is SocketTimeoutException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            }

            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
