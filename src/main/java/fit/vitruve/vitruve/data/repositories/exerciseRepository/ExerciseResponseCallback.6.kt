/*
 * Turns a Retrofit exercise response into one Result<ExerciseDto> for the stored callback;
 * ExerciseAvailabilityHandler enqueues it once the backend is reported reachable. onResponse
 * applies a fixed order of checks, and each early failure branch calls the callback itself and
 * returns, so the final callback call only handles a success or the catch-all InvalidResponse.
 * onFailure maps transport exceptions that arrive without any HTTP response.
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

internal class ExerciseResponseCallback(private val callback: (Result<ExerciseDto>) -> Unit): Callback<ExerciseDto> {
    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        val responseCode = response.raw().code
        // The body is only read for 2xx statuses; a 2xx with a null body, such as a 204, falls
        // into the error branch unless the Unit check below matches.
        val responseContent = if (response.isSuccessful) response.body() else null

        val result = if (ExerciseDto::class == Unit::class && responseCode in 200..299) {
            Result.success(Unit as ExerciseDto)
        } else if (responseContent != null && responseCode in 200..299) Result.success(responseContent) else {
            // Request yielded an error code
            // HTTP 408 Request Timeout shall be treated as a connection error
            if (responseCode == 401) {
                callback(Result.failure(AuthenticationError.Unauthorized))
                return
            }
            if (responseCode == 408) {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                return
            }
            // Check for server-side error
            val rawContent = response.errorBody()?.string()
            // Declared outside the try so a successfully parsed element survives for
            // InvalidResponse; the catch resets it to null when parsing or asJsonObject throws,
            // e.g. on a JSON array body.
            var json: JsonElement? = null
            val message = try {
                json = JsonParser.parseString(rawContent)
                json?.asJsonObject?.get("message")?.asString
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)
                json = null
                null
            }
            // Checked after parsing so ServerError carries the message when present, and before
            // the prefix check so a 5xx is never reported as Unauthorized; a 503 with an HTML body
            // yields ServerError(raw, null).
            if (responseCode in 500.rangeTo(599)) {
                callback(Result.failure(NetworkServiceError.ServerError(rawContent, message)))
                return
            }

            if (message == null) {
                callback(Result.failure(NetworkServiceError.InvalidResponse(responseCode, rawContent, json, null)))
                return
            }

            // Case-insensitive prefix match on the server's message text.
            if (message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                callback(Result.failure(AuthenticationError.Unauthorized))
                return
            }

            // Example: a 404 with {"message":"Not found"} ends here as InvalidResponse(404, raw,
            // json, "Not found").
            Result.failure(
                NetworkServiceError.InvalidResponse(
                    responseCode,
                    rawContent,
                    json,
                    message
                )
            )
        }

        callback(result)
    }

    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        return when(t) {
            is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            else -> callback(Result.failure( NetworkServiceError.Failure(t)))
        }
    }
}
