/*
 * Maps a Retrofit response or transport failure for a delete request with a Unit body into a
 * Result for the callback, and every path ends in exactly one callback call. Any 2xx status is a
 * success. 401 and 408 are mapped before the error body is touched. Other statuses read the error
 * body once and try to pull a JSON "message" from it. Then 5xx becomes ServerError, and the
 * remaining statuses become InvalidResponse or Unauthorized depending on that message. It is
 * enqueued by DeleteUserExerciseBackendCheck once the backend is reported available.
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

class DeleteUserExerciseCallback(private val callback: (Result<*>) -> Unit) : Callback<Unit> {

    override fun onResponse(
        call: Call<Unit>,
        response: Response<Unit>
    ) {
        // The status comes from the raw OkHttp response, so it is set for error responses too.
        val statusCode: Int = response.raw().code
        val body: Unit? = if (response.isSuccessful){
            response.body()
        } else {
            null
        }
        // A Unit response has no body, so any 2xx status counts as success
        if (Unit::class.java == Unit::class.java && statusCode in 200..299){
            // Every 2xx, such as 204 No Content, resolves here with Unit before the body value is
            // looked at.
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

        // string() drains the error stream, so it is read once and the same text is reused for
        // parsing and for the error objects.
        val errorBody = response.errorBody()?.string()
        var jObjError: JsonElement? = null
        var errorMessage: String? = null

        try {
            // A null or non-JSON body, a non-object root or a missing or non-string message all
            // throw here. They end in the catch, which records the problem and leaves both values
            // null.
            jObjError = JsonParser.parseString(errorBody)
            errorMessage = jObjError?.asJsonObject
                ?.get("message")?.asString

        } catch (e: Throwable){
            Firebase.crashlytics.recordException(e)
            jObjError = null
            errorMessage = null
        }

        // 5xx is checked after parsing so ServerError can carry the server's message. For example,
        // a 503 with an HTML page gives raw HTML and a null message.
        if (statusCode in 500..599){
            return callback(Result.failure(NetworkServiceError.ServerError(
                raw = errorBody, message = errorMessage)
            ))
        }

        // UNKNOWN RESPONSE ERROR
        if (errorMessage == null){
            // For example, a 404 whose body is not JSON lands here with a null parsed element and
            // a null message.
            return callback(Result.failure(NetworkServiceError.InvalidResponse(
                statusCode = statusCode, body = errorBody, errorBody = jObjError, error = null)))
        }

        // RESPONSE: ERROR MESSAGE
        else if (!errorMessage.uppercase()
                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())){
            return callback(Result.failure(NetworkServiceError.InvalidResponse(
                statusCode = statusCode, body = errorBody, errorBody = jObjError, error = errorMessage)))
        }
        // Reached only when the message starts, ignoring case, with the UNAUTHORIZED raw value, so
        // a 403 carrying that message is reported the same way as a 401.
        return callback(Result.failure(AuthenticationError.Unauthorized))
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        // Transport errors are split by type: DNS failure, socket timeout (carrying the exception,
        // unlike the 408 path) and everything else as a generic Failure.
        if (t is UnknownHostException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
        } else if (t is SocketTimeoutException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
        } else {
            callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
