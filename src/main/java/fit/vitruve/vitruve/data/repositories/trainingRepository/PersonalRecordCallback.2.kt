/*
 * Turns a Retrofit personal-record response, or a transport failure, into a single Result for the
 * callback. onResponse succeeds only for 2xx codes that carry a body. It maps 401 and 408 straight
 * to errors. For other codes it reads the error body as JSON to pull out a "message" field, which
 * chooses between server, authorization and invalid-response failures. onFailure sorts the thrown
 * exception into connection or generic failures.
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
import fit.vitruve.vitruve.data.models.training.UserPersonalRecordValue
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class PersonalRecordCallback (
    private val callback: (Result<UserPersonalRecordValue>) -> Unit): Callback<UserPersonalRecordValue> {

    override fun onResponse(
        call: Call<UserPersonalRecordValue>, response: Response<UserPersonalRecordValue>) {

        val responseCode = response.raw().code
        // The body is read only for successful responses. An unsuccessful one, or a 2xx without
        // content, leaves it null, so the code falls through to the error branch.
        val responseBody = if (response.isSuccessful) response.body() else null

        val result = when {
            // Taken only when UserPersonalRecordValue is the Unit class itself; the cast then lets
            // a 2xx without a body count as success.
            UserPersonalRecordValue::class.java == Unit::class.java && responseCode in 200..299 -> {
                @Suppress("UNCHECKED_CAST")
                Result.success(Unit) as Result<UserPersonalRecordValue>
            }
            responseBody != null && responseCode in 200..299 -> {
                Result.success(responseBody)
            }
            else -> {
                // 401 and 408 are decided by status alone, before the error body is read.
                val result = when (responseCode) {
                    401 -> Result.failure(AuthenticationError.Unauthorized)
                    408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                    else -> {
                        val errorBody = response.errorBody()?.string()
                        var parsedBody: JsonElement? = null
                        var parsedMessage: String? = null
                        // Any throw while parsing is recorded to Crashlytics and leaves both
                        // parsedBody and parsedMessage null. This covers a null or non-JSON body,
                        // a body that is not an object, and a message that is not a string.
                        try {
                            parsedBody = JsonParser.parseString(errorBody)
                            parsedMessage = parsedBody?.asJsonObject?.get("message")?.asString
                        } catch (error: Throwable) {
                            Firebase.crashlytics.recordException(error)
                            parsedBody = null
                        }
                        // Example: 503 with {"message":"down"} gives ServerError(errorBody,
                        // "down"); 404 with {} gives InvalidResponse(404, errorBody, {}, null)
                        // because the object has no message.
                        when (responseCode) {
                            in 500..599 -> {
                                Result.failure<UserPersonalRecordValue>(
                                    NetworkServiceError.ServerError(errorBody, parsedMessage))
                            }
                            else -> when {
                                parsedMessage == null -> {
                                    Result.failure<UserPersonalRecordValue>(
                                        NetworkServiceError.InvalidResponse(
                                            responseCode, errorBody, parsedBody, null))
                                }
                                // Case-insensitive prefix match: any message that starts with the
                                // rawValue of ErrorMessage.UNAUTHORIZED is treated like a 401.
                                parsedMessage.uppercase().startsWith(
                                    ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                    Result.failure<UserPersonalRecordValue>(
                                        AuthenticationError.Unauthorized)
                                }
                                else -> {
                                    // Delivers this failure directly and returns, so the callback
                                    // call at the end of the method is skipped for this branch and
                                    // the callback fires only once.
                                    callback(Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            responseCode, errorBody, parsedBody, parsedMessage)))
                                    return
                                }
                            }
                        }
                    }
                }
                result
            }
        }
        callback(result)
    }

    override fun onFailure(call: Call<UserPersonalRecordValue>, t: Throwable) {
        // UnknownHostException and SocketTimeoutException become distinct connection errors that
        // keep the throwable; any other throwable becomes a generic Failure.
        val result = when (t) {
            is UnknownHostException -> {
                Result.failure<UserPersonalRecordValue>(
                    NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t)))
            }
            is SocketTimeoutException -> {
                Result.failure<UserPersonalRecordValue>(
                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
            }
            else -> {
                Result.failure<UserPersonalRecordValue>(NetworkServiceError.Failure(t))
            }
        }
        callback(result)
    }
}
