/*
 * Maps the Retrofit outcome of a training request to one Result for the caller. onResponse handles
 * HTTP responses: it checks success first, then fixed status codes, then parses the error body.
 * onFailure handles transport exceptions. Each path ends in exactly one callback call.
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
import fit.vitruve.vitruve.data.models.training.TrainingWithSetsDto

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResentTrainingResponseCallback(
    private val callback: (Result<TrainingWithSetsDto>) -> Unit
) : Callback<TrainingWithSetsDto> {

    override fun onResponse(
        call: Call<TrainingWithSetsDto>,
        response: Response<TrainingWithSetsDto>
    ) {
        // The status is read from the raw response, and the body is kept only for successful
        // responses. A 2xx with a null body therefore skips the success branch and falls through
        // to the status checks.
        val statusCode = response.raw().code
        val body = if (response.isSuccessful) response.body() else null
        when {
            TrainingWithSetsDto::class == Unit::class && statusCode in 200..299 -> callback((Result.success(Unit as TrainingWithSetsDto)))
            // Both a non-null body and a 2xx code are required. For example, a 204 with no content
            // ends below as InvalidResponse with a null message.
            body != null && statusCode in 200..299 -> callback((Result.success(body)))
            else -> when (statusCode) {
                // 401 and 408 are decided by status code alone, before any error body is read.
                401 -> callback(Result.failure(AuthenticationError.Unauthorized))
                408 -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                else -> {
                    // The error body is read as a string once. The same string is passed into the
                    // error results below.
                    val errorString = response.errorBody()?.string()
                    var element: JsonElement? = null
                    // The "message" field is taken only when the body parses as a JSON object with
                    // that key as a string. A parse failure, a non-object body or a missing key
                    // all leave message null.
                    val message = try {
                        element = JsonParser.parseString(errorString)
                        element?.asJsonObject?.get("message")?.asString
                    } catch (exception: Throwable) {
                        // A parse problem is recorded to Crashlytics, not passed to the caller.
                        // element is reset so a partial parse is not reported.
                        Firebase.crashlytics.recordException(exception)
                        element = null
                        null
                    }
                    when {
                        // Any 5xx becomes ServerError before the message is inspected, so a 500
                        // whose message looks like an authorization error is still a server error.
                        statusCode in 500..599 -> callback(Result.failure(NetworkServiceError.ServerError(errorString, message)))
                        message == null -> callback(Result.failure(NetworkServiceError.InvalidResponse(statusCode, errorString, element, null)))
                        else -> when (message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                            // The match is a case-insensitive prefix test against the UNAUTHORIZED
                            // raw value. A 400 whose message starts with that text is therefore
                            // treated like a 401.
                            true -> callback(Result.failure(AuthenticationError.Unauthorized))
                            else -> callback(Result.failure(NetworkServiceError.InvalidResponse(statusCode, errorString, element, message)))
                        }
                    }
                }
            }
        }
    }

    /**
     * Unresolvable hosts and socket timeouts get their own ConnectionError kinds, keeping the
     * exception. Any other throwable is wrapped as Failure.
     */
    override fun onFailure(call: Call<TrainingWithSetsDto>, t: Throwable) {
        when (t) {
            is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
