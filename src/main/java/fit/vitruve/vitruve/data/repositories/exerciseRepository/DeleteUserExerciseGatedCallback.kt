/*
 * Turns the outcome of an enqueued delete request with no response body into a Result<Unit> for
 * the callback, calling the callback exactly once on every path. A 2xx status succeeds with Unit.
 * 401 gives Unauthorized, and 408 gives a Timeout with no cause. Any other status has its error
 * body read and parsed for a JSON "message". A 5xx becomes ServerError. Otherwise the message
 * decides between InvalidResponse and Unauthorized. DeleteUserExerciseBackendGate enqueues it
 * after a positive backend check.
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
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class DeleteUserExerciseGatedCallback(private val callback: (Result<Unit>) -> Unit) : Callback<Unit> {

    override fun onResponse(
        call: Call<Unit>,
        response: Response<Unit>
    ) {
        // Taken from the raw response so error statuses such as 500 still yield their code.
        val statusCode: Int = response.raw().code
        val body: Unit? = if (response.isSuccessful){
            response.body()
        } else {
            null
        }
        // A Unit response has no body, so any 2xx status counts as success
        if (Unit::class.java == Unit::class.java && statusCode in 200..299){
            // Any status from 200 to 299 returns Unit success here, whatever the body holds.
            return callback(Result.success(Unit))
        }
        if (body != null && statusCode in 200..299){
            return callback(Result.success(body))
        }
        when (statusCode) {
            // RESPONSE: 401 Unauthorized
            401 -> {
                return callback(Result.failure(AuthenticationError.Unauthorized))
            }

            // RESPONSE: 408 Request Timeout
            408 -> {
                return callback(Result.failure(NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(null))))
            }
        }

        // The body stream can be consumed only once, so the text is kept in one value for both
        // parsing and reporting.
        val errorBody = response.errorBody()?.string()
        var jObjError: JsonElement? = null
        var errorMessage: String? = null

        try {
            // Parsing fails for a null or non-JSON body, for a root that is not an object, or when
            // "message" is absent or not a string. The catch records the problem and resets both
            // values to null.
            jObjError = JsonParser.parseString(errorBody)
            errorMessage = jObjError?.asJsonObject
                ?.get("message")?.asString

        } catch (e: Throwable){
            Firebase.crashlytics.recordException(e)
            jObjError = null
            errorMessage = null
        }

        if (statusCode in 500..599){
            // Positional arguments are the raw error text and the parsed message. A 502 with a
            // plain-text body yields that text and a null message.
            return callback(Result.failure(NetworkServiceError.ServerError(
                errorBody, errorMessage)
            ))
        }

        // UNKNOWN RESPONSE ERROR
        if (errorMessage == null){
            // Arguments are the status code, raw body, parsed element and no message. A 400 with
            // an empty body gives a null element.
            return callback(Result.failure(NetworkServiceError.InvalidResponse(
                statusCode, errorBody, jObjError, null)))
        }

        // RESPONSE: ERROR MESSAGE
        else if (!errorMessage.uppercase()
                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())){
            return callback(Result.failure(NetworkServiceError.InvalidResponse(
                statusCode, errorBody, jObjError, errorMessage)))
        }
        // Only a message beginning, case-insensitively, with the UNAUTHORIZED raw value reaches
        // this line. That can happen on statuses other than 401, for example 403.
        return callback(Result.failure(AuthenticationError.Unauthorized))
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        // Connection-level failures are classified by exception type so callers can tell DNS
        // trouble and timeouts apart from other errors.
        if (t is UnknownHostException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
        } else if (t is SocketTimeoutException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
        } else {
            callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
