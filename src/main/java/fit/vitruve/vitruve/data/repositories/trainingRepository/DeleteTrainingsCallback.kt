/*
 * Turns the Retrofit outcome of a training-deletion request into a Result<Unit> for the caller's
 * callback. onResponse classifies by HTTP status, then by the "message" field of the JSON error
 * body. onFailure classifies transport exceptions. Each path calls the callback once.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.DeleteTrainingsError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeleteTrainingsCallback(
    private val callback: (Result<Unit>) -> Unit
) : Callback<Unit> {

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val code = response.raw().code
        val result = if (response.isSuccessful) response.body() else null

        // The class comparison is always true, so any status from 200 to 299 succeeds here, with
        // or without a body; for example, 204 gives success(Unit).
        val finalResult = when {
            (Unit::class == Unit::class) && code in 200..299 -> Result.success(Unit)
            result != null && code in 200..299 -> Result.success(result)
            else -> {
                // 401 and 408 are decided from the status alone, without reading the error body;
                // 408 becomes a timeout with no exception attached.
                if (code == 401) Result.failure<Unit>(AuthenticationError.Unauthorized)
                else if (code == 408) Result.failure<Unit>(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                else {
                    val raw = response.errorBody()?.string()
                    var json: JsonElement? = null
                    // If the body is absent, is not JSON or is not a JSON object, parsing throws
                    // or yields no message; the catch reports it to Crashlytics and leaves both
                    // json and message null.
                    val message = try {
                        json = JsonParser.parseString(raw)
                        json?.asJsonObject?.get("message")?.asString
                    } catch (e: Throwable) {
                        Firebase.crashlytics.recordException(e)
                        json = null
                        null
                    }

                    // Any 5xx becomes a server error even when a message was parsed. Only other
                    // codes are checked by message; for example, a 400 whose message starts with
                    // the unauthorized text maps to Unauthorized.
                    if (code in 500..599) Result.failure<Unit>(NetworkServiceError.ServerError(raw, message))
                    else if (message == null) Result.failure<Unit>(NetworkServiceError.InvalidResponse(code, raw, json, null))
                    else if (message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) Result.failure<Unit>(AuthenticationError.Unauthorized)
                    else if (message.uppercase() == ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue) Result.failure<Unit>(DeleteTrainingsError.MissingMandatoryFields)
                    else Result.failure<Unit>(NetworkServiceError.InvalidResponse(code, raw, json, message))
                }
            }
        }

        callback(finalResult)
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        // Unknown host and socket timeout become specific connection errors carrying the
        // exception; every other throwable is wrapped as a generic failure.
        if (t is UnknownHostException) callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
        else if (t is SocketTimeoutException) callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
        else callback(Result.failure(NetworkServiceError.Failure(t)))
    }
}
