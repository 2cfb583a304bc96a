/*
 * Maps the response or transport failure of a personal-record request sent after a token refresh
 * into one Result for the callback. It follows the same status and error-body rules as
 * PersonalRecordCallback: a 2xx with a body succeeds, and 401 and 408 map by status alone. Other
 * codes parse the error body's "message", giving ServerError for 5xx and, for the rest, an
 * authorization error or InvalidResponse. onFailure separates host-resolution and timeout
 * exceptions from other throwables.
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

class RefreshedPersonalRecordCallback (
    private val callback: (Result<UserPersonalRecordValue>) -> Unit): Callback<UserPersonalRecordValue> {

    override fun onResponse(
        call: Call<UserPersonalRecordValue>, response: Response<UserPersonalRecordValue>) {

        val responseCode = response.raw().code
        // response.body() is taken only when isSuccessful and is null otherwise, so a non-2xx
        // response never reaches the success branch.
        val responseBody = if (response.isSuccessful) response.body() else null

        val result = when {
            // Guards the Unit case: if UserPersonalRecordValue is Unit::class, any 2xx counts as
            // success even without a body, hence the unchecked cast.
            UserPersonalRecordValue::class.java == Unit::class.java && responseCode in 200..299 -> {
                @Suppress("UNCHECKED_CAST")
                Result.success(Unit) as Result<UserPersonalRecordValue>
            }
            responseBody != null && responseCode in 200..299 -> {
                Result.success(responseBody)
            }
            else -> {
                val result = when (responseCode) {
                    // These two statuses skip reading the error body entirely.
                    401 -> Result.failure(AuthenticationError.Unauthorized)
                    408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                    else -> {
                        // A null or malformed error body ends in the catch below rather than
                        // escaping the method.
                        val errorBody = response.errorBody()?.string()
                        var parsedBody: JsonElement? = null
                        var parsedMessage: String? = null
                        try {
                            parsedBody = JsonParser.parseString(errorBody)
                            parsedMessage = parsedBody?.asJsonObject?.get("message")?.asString
                        } catch (error: Throwable) {
                            // After any parse failure both parsedBody and parsedMessage are null,
                            // so InvalidResponse then carries only the code and the raw text.
                            Firebase.crashlytics.recordException(error)
                            parsedBody = null
                        }
                        // Example: 500 with body {} gives ServerError("{}", null). A 400 whose
                        // message is "bad input" gives InvalidResponse(400, body, the parsed
                        // object, "bad input"), unless that message starts with the unauthorized
                        // prefix.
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
                                // Calling uppercase() on both sides makes the prefix test
                                // case-insensitive.
                                parsedMessage.uppercase().startsWith(
                                    ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                    Result.failure<UserPersonalRecordValue>(
                                        AuthenticationError.Unauthorized)
                                }
                                else -> {
                                    // Calls back early and returns instead of yielding a value, so
                                    // the final callback call is skipped for this branch.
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
        // The exception type picks the ConnectionFailure kind, and the throwable is passed along
        // in every case.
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
