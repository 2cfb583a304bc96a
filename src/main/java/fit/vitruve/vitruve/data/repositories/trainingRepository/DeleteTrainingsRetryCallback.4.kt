/*
 * Turns the outcome of a retried delete-trainings request into a Result for the callback. Any 2xx
 * status counts as success with Unit, and 401 and 408 map to fixed errors. For every other status,
 * the error body is parsed as JSON to pull out a message field, and that choice decides between
 * server, authentication, delete-specific and invalid-response errors. Transport failures that
 * arrive in onFailure are sorted by exception type.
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

internal class DeleteTrainingsRetryCallback(
    val callback: (Result<Any?>) -> Unit
) : Callback<Unit> {

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        // The status comes from the raw HTTP response, so a 204 or any other 2xx without a body
        // still lands in the success branch below.
        val statusCode = response.raw().code
        val successBody = if (response.isSuccessful) response.body() else null
        val isSuccessCode = statusCode in 200..299
        if (isSuccessCode) {
            callback(Result.success(Unit))
            return
        }
        if (successBody == null || !isSuccessCode) {
            // 401 and 408 are decided by status alone, before the error body is touched; every
            // other code falls through to body parsing.
            val error = when (statusCode) {
                401 -> Result.failure(AuthenticationError.Unauthorized)
                408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                else -> {
                    // The error body can be consumed only once, so its text is kept in one string
                    // and reused for parsing and for the error values built below.
                    val rawErrorBody = response.errorBody()?.string()

                    // Both the parsed body and its message are dropped if anything in parsing fails
                    var responseBody: JsonElement? = null
                    val message = try {
                        responseBody = JsonParser.parseString(rawErrorBody)
                        // Only a top-level JSON object with a readable message field yields text,
                        // e.g. {"message":"Not found"} gives "Not found"; other shapes either
                        // throw into the catch or give null.
                        responseBody?.asJsonObject?.get("message")?.asString
                    } catch (exception: Throwable) {
                        // On any parse failure the exception is recorded to Crashlytics and both
                        // the parsed body and the message fall back to null.
                        Firebase.crashlytics.recordException(exception)
                        responseBody = null
                        null
                    }

                    // Any 5xx becomes a ServerError holding the raw text and whatever message was
                    // found, possibly null; the message content is not inspected for these codes.
                    val isServerError = statusCode in 500..599
                    if (isServerError) {
                        Result.failure(
                            NetworkServiceError.ServerError(
                                rawErrorBody,
                                message
                            )
                        )
                    } else if (message == null) {
                        Result.failure(
                            NetworkServiceError.InvalidResponse(
                                statusCode,
                                rawErrorBody,
                                responseBody,
                                null
                            )
                        )
                    } else {
                        // The check is a case-insensitive prefix test, so a message that begins
                        // with the UNAUTHORIZED text and adds more detail still maps to
                        // Unauthorized, the same as a 401.
                        val isUnauthorized = message
                            .uppercase()
                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                        if (isUnauthorized) {
                            Result.failure(AuthenticationError.Unauthorized)
                        } else {
                            // Only a whole-message match of the upper-cased text against the
                            // MISSING_MANDATORY_FIELDS raw value gives a delete-specific error.
                            val specificError = when (message.uppercase()) {
                                ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> DeleteTrainingsError.MissingMandatoryFields
                                else -> null
                            }
                            // A message with no specific mapping keeps its text in
                            // InvalidResponse, alongside the status and both forms of the body.
                            if (specificError != null) {
                                Result.failure(specificError)
                            } else {
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        statusCode,
                                        rawErrorBody,
                                        responseBody,
                                        message
                                    )
                                )
                            }
                        }
                    }
                }
            }
            // Every non-2xx path ends here with a single callback call.
            callback(error)
            return
        }
        callback(Result.success(successBody))
    }

    /**
     * Host resolution failures and socket timeouts get their own ConnectionFailure cases that keep
     * the exception; any other throwable becomes a generic Failure.
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) {
        when (t) {
            is UnknownHostException -> callback(
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t)))
            )
            is SocketTimeoutException -> callback(
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
            )
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
