/*
 * Turns the outcome of a training-list request into a Result for the supplied callback. onResponse
 * passes a non-null body through on a 2xx status. Otherwise it maps the status code and error body
 * to an authentication or network error. onFailure maps transport exceptions to connection errors
 * or a generic failure.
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
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class TrainingsRetryResponseCallback(
    private val callback: (Result<List<TrainingDto>>) -> Unit,
) : Callback<List<TrainingDto>> {

    override fun onResponse(
        call: Call<List<TrainingDto>>,
        response: Response<List<TrainingDto>>,
    ) {
        // The status is read from the raw OkHttp response, and the body is kept only when Retrofit
        // marks the response successful.
        val code = response.raw().code
        val responseBody = if (response.isSuccessful) response.body() else null

        // General case: a valid body was found and the request was considered a success
        // (2XX only) by Retrofit. In that case we act as if things went well.
        if (responseBody != null && (200..299).contains(code)) {
            callback(Result.success(responseBody))
            return
        }

        // Map the status code and the error body to the matching error
        val error = when (code) {
            // 401 maps straight to Unauthorized without reading the error body, and 408 becomes a
            // timeout with no cause exception.
            HttpURLConnection.HTTP_UNAUTHORIZED -> AuthenticationError.Unauthorized
            HttpURLConnection.HTTP_CLIENT_TIMEOUT -> NetworkServiceError.ConnectionError(
                ConnectionFailure.Timeout(null)
            )
            else -> {
                // The error body is read as a string once; it is null when there is no error body,
                // for example a 2xx response whose body was null.
                var msg: String? = response.errorBody()?.string()
                var err: JsonElement? = null
                // The message is the "message" string of a JSON object body, and a missing field
                // gives null. Malformed or non-object JSON throws, is recorded in Crashlytics, and
                // leaves both the element and the message null.
                val mgsStr: String? = try {
                    err = JsonParser.parseString(msg)
                    err?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    Firebase.crashlytics.recordException(e)
                    err = null
                    null
                }
                // Any 5xx is a server error whatever the message, e.g. 500 with {"message":"down"}
                // gives ServerError(body, "down").
                if (code in 500..599) {
                    NetworkServiceError.ServerError(msg, mgsStr)
                } else if (mgsStr == null) {
                    NetworkServiceError.InvalidResponse(
                        code,
                        msg,
                        err,
                        null
                    )
                } else if (!mgsStr.uppercase()
                        .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                ) {
                    NetworkServiceError.InvalidResponse(code, msg, err, mgsStr)
                } else AuthenticationError.Unauthorized
            }
        }
        callback(Result.failure(error))
    }

    override fun onFailure(call: Call<List<TrainingDto>>, t: Throwable) {
        // An unresolvable host and a socket timeout get specific connection errors carrying the
        // exception; anything else is wrapped as a generic failure.
        if (t is UnknownHostException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
        } else if (t is SocketTimeoutException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
        } else {
            callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
