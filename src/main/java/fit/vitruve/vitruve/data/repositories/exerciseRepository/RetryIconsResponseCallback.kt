/*
 * Turns a Retrofit icons response, or a transport failure, into a Result and passes it to a single
 * callback exactly once. onResponse checks cases in a fixed order. A 2xx response with a body
 * succeeds, and 401 and 408 map straight to fixed errors. Otherwise the error body is parsed as
 * JSON to read its "message" field: 5xx becomes ServerError, and the rest becomes InvalidResponse
 * or Unauthorized depending on that message. onFailure sorts thrown exceptions into host, timeout
 * and generic failures.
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

internal class RetryIconsResponseCallback(
    private val callback: (Result<List<ExerciseIconDto>>) -> Unit
): Callback<List<ExerciseIconDto>> {
    override fun onResponse(
        call: Call<List<ExerciseIconDto>>,
        response: Response<List<ExerciseIconDto>>
    ) {
        // Yields null for non-2xx responses. A 2xx with no body, such as a 204, therefore falls
        // through to the error handling and ends as InvalidResponse with code 204 and no message.
        fun Response<List<ExerciseIconDto>>.successfulResponse() =
            if (this.isSuccessful)  this.body()
            else null
        val newListener: (Result<List<ExerciseIconDto>>) -> Unit = callback
        val code = response.raw().code
        val data = response.successfulResponse()

        if (Unit::class == List::class && code in 200..299) {
            newListener(Result.success(Unit as List<ExerciseIconDto>))
            return
        }

        if (data != null && code in 200..299) {
            newListener(Result.success(data))
            return
        }

        // A 401 maps to Unauthorized from the status alone, before the body is read.
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            newListener(Result.failure(AuthenticationError.Unauthorized))
            return
        }

        /** Handle timeout **/
        if (code == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
            val timeoutError = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
            newListener(Result.failure(timeoutError))
            return
        }

        // The error body is a one-shot stream. It is read once here, and the same string is reused
        // by every error case below.
        val errorBody = response.errorBody()
        val errorResponse = errorBody?.string()
        var jsonObject: JsonElement?
        var errorMessage: String?
        try {
            jsonObject = JsonParser.parseString(errorResponse)
            errorMessage = jsonObject?.asJsonObject?.get("message")?.asString
        } catch (e: Throwable) {
            Firebase.crashlytics.recordException(e)
            jsonObject = null
            errorMessage = null
        }

        // Any 5xx is reported as ServerError, whether or not a message was found.
        if (code in 500..599) {
            newListener(Result.failure(NetworkServiceError.ServerError(errorResponse, errorMessage)))
            return
        }

        if (errorMessage == null) {
            newListener(Result.failure(NetworkServiceError.InvalidResponse(code, errorResponse, jsonObject, null)))
            return
        }

        // Case-insensitive prefix match on the message. For example, a 403 whose message starts
        // with the UNAUTHORIZED raw value in any letter case becomes Unauthorized rather than
        // InvalidResponse.
        if (errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
            newListener(Result.failure(AuthenticationError.Unauthorized))
            return
        }
        newListener(Result.failure(NetworkServiceError.InvalidResponse(code, errorResponse, jsonObject, errorMessage)))
    }

    override fun onFailure(call: Call<List<ExerciseIconDto>>, t: Throwable) {
        val newListener: (Result<List<ExerciseIconDto>>) -> Unit = callback
        // Host-resolution and socket-timeout exceptions are kept inside their ConnectionFailure.
        // Any other throwable is wrapped as a generic Failure.
        when (t) {
            is UnknownHostException ->
                newListener(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))

            is SocketTimeoutException ->
                newListener(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))

            else ->
                newListener(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
