/*
 * Maps the asynchronous Retrofit outcome of an exercise request to a Result for the caller's
 * callback. onResponse treats a 2xx body as success and sorts every other response into
 * authentication, timeout, server or invalid-response errors, reading the error body as JSON for a
 * message field. onFailure classifies transport exceptions, and each path invokes the callback
 * once.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExerciseResponseCallback(private val callback: (Result<ExerciseDto>) -> Unit): Callback<ExerciseDto> {

    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        val statusCode = response.raw().code
        // A body is taken only from successful responses, so a 2xx reply with no body falls
        // through to the error branch below.
        val body = if (response.isSuccessful) { response.body() } else { null }

        if (Unit::class == ExerciseDto::class && statusCode in 200..299) {
            callback(Result.success(Unit as ExerciseDto))
        } else if (body != null && statusCode in 200..299) {
            callback(Result.success(body))
        } else {
            // 401 and 408 return before the error body is read, so those responses never reach
            // JSON parsing.
            if (statusCode == 401) {
                callback(Result.failure(AuthenticationError.Unauthorized))
                return
            }
            if (statusCode == 408) {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                return
            }
            val raw = response.errorBody()?.string()
            var json: JsonElement?
            var message: String?
            try {
                // A body that is not valid JSON or not a JSON object throws here; the catch
                // records it and leaves json and message null.
                json = JsonParser.parseString(raw)
                message = json?.asJsonObject?.get("message")?.asString
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)
                message = null
                json = null
            }
            // Any 5xx becomes ServerError even when no message was found, because this test comes
            // before the null-message check.
            if (statusCode in 500..599) {
                callback(Result.failure(NetworkServiceError.ServerError(raw, message)))
            } else if (message == null) {
                callback(Result.failure(NetworkServiceError.InvalidResponse(statusCode, raw, json, null)))
            } else if (message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                callback(Result.failure(AuthenticationError.Unauthorized))
            } else {
                val temp = message.uppercase()
                callback(Result.failure(NetworkServiceError.InvalidResponse(statusCode, raw, json, message)))
            }
        }
    }

    /**
     * For transport failures, an unresolvable host and a socket timeout become ConnectionError
     * variants; every other throwable is wrapped in Failure.
     */
    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        when (t) {
            is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
