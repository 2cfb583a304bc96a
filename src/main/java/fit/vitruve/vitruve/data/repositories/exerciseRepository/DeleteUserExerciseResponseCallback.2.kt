/*
 * Turns the outcome of a delete-exercise Retrofit call into a Result<Unit> for the stored
 * callback. onFailure handles transport errors, and onResponse handles HTTP statuses. The error
 * body is read only when the status code alone does not settle the result.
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

/**
 * Handles call responses for deleteUserExercise
 *
 * @property callback the callback to send the result to
 */
internal class DeleteUserExerciseResponseCallback(
    private val callback: (Result<Unit>) -> Unit
) : Callback<Unit> {

    /**
     * Transport errors: a failed host lookup and a socket timeout each get their own connection
     * failure, and any other throwable is wrapped as a generic failure.
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) {
        when (t) {
            is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        // The status comes from the raw OkHttp response, so any 2xx counts as success, including a
        // 204 with no body.
        when (val code = response.raw().code) {
            in 200..299 -> callback(Result.success(Unit))
            401 -> callback(Result.failure(AuthenticationError.Unauthorized))
            408 -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
            else -> {
                // The body can be read only once, so its text is kept here and reused by every
                // error below.
                val rawErrorBody = response.errorBody()?.string()
                var jsonErrorBody: JsonElement? = null
                val message = try {
                    // Parsing, or asJsonObject, throws for bodies that are not a JSON object, such
                    // as plain text or an array, and the catch turns that into a null message.
                    jsonErrorBody = JsonParser.parseString(rawErrorBody)
                    jsonErrorBody?.asJsonObject?.get("message")?.asString
                } catch (throwable: Throwable) {
                    Firebase.crashlytics.recordException(throwable)
                    // If parsing succeeded but the value was not an object, it is dropped here so
                    // it is not passed on as the JSON body.
                    jsonErrorBody = null
                    null
                }
                when (code) {
                    in 500..599 -> callback(Result.failure(NetworkServiceError.ServerError(rawErrorBody, message)))
                    else -> {
                        when (message) {
                            null -> callback(Result.failure(NetworkServiceError.InvalidResponse(code, rawErrorBody, jsonErrorBody, null)))
                            else -> {
                                when {
                                    // This is a case-insensitive prefix match. For example, a 404
                                    // with {"message":"Not found"} fails the match and falls to
                                    // InvalidResponse(404, body, json, "Not found").
                                    message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                        callback(Result.failure(AuthenticationError.Unauthorized))
                                    }
                                    else -> {
                                        callback(Result.failure(NetworkServiceError.InvalidResponse(code, rawErrorBody, jsonErrorBody, message)))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
