/*
 * Converts the HTTP outcome of a retried trainings-for-day deletion into a Result for the caller's
 * callback. onResponse maps status codes, and the "message" field of JSON error bodies, to typed
 * errors. onFailure maps transport exceptions to connection errors. Each method calls the callback
 * exactly once.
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

class DeleteTrainingsForDayRetryResponseCallback(
    private val callback: (Result<Unit>) -> Unit
) : Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        // The status is read from the raw response. The body is read only on success, because
        // error responses carry their content in errorBody.
        val code = response.raw().code
        val body = if (response.isSuccessful) response.body() else null
        val result: Result<Unit> = when {
            // This first branch matches every 2xx code, so any success status yields
            // Result.success(Unit) whatever the body holds.
            Unit::class == Unit::class && code in 200..299 -> Result.success(
                Unit
            )
            body != null && code in 200..299 -> Result.success(body)
            else -> when (code) {
                // 401 and 408 are mapped directly, without reading the error body.
                401 -> Result.failure(AuthenticationError.Unauthorized)
                408 -> Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                )
                else -> {
                    // string() consumes the response stream, so the body is read once here and
                    // reused both for parsing and for the error values.
                    val errorBody = response.errorBody()?.string()
                    // Parse the error body by hand to read its "message" field
                    var json: JsonElement? = null
                    val message = try {
                        json = JsonParser.parseString(errorBody)
                        json?.asJsonObject?.get("message")?.asString
                    } catch (e: Throwable) {
                        Firebase.crashlytics.recordException(e)
                        // A body that parses but is not a JSON object makes asJsonObject throw and
                        // lands here. Resetting json keeps such partial parse output out of
                        // InvalidResponse.
                        json = null
                        null
                    }
                    // Example: a 503 with body {"message":"down"} becomes ServerError(body,
                    // "down"). Any 5xx takes this path, whatever the message says.
                    when (code) {
                        in 500..599 -> Result.failure(
                            NetworkServiceError.ServerError(
                                errorBody,
                                message
                            )
                        )
                        else -> {
                            // ERROR 400 and others
                            if (message != null) {
                                when {
                                    // Case-insensitive prefix check: a 400 whose message begins
                                    // with the UNAUTHORIZED raw value, in any letter case, is
                                    // treated like a 401.
                                    message.uppercase()
                                        .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> Result.failure(
                                        AuthenticationError.Unauthorized
                                    )
                                    else -> {
                                        val error: DeleteTrainingsError? = when {
                                            // Only an exact match of the upper-cased message
                                            // against the MISSING_MANDATORY_FIELDS raw value
                                            // yields a typed DeleteTrainingsError. Other messages
                                            // fall back to InvalidResponse.
                                            message.uppercase() == ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> DeleteTrainingsError.MissingMandatoryFields
                                            else -> null
                                        }
                                        when (error) {
                                            null -> Result.failure(
                                                NetworkServiceError.InvalidResponse(
                                                    code,
                                                    errorBody,
                                                    json,
                                                    message
                                                )
                                            )
                                            else -> Result.failure(error)
                                        }
                                    }
                                }
                            } else {
                                // With no readable message, for example a 404 with an empty or
                                // non-JSON body, the result is still InvalidResponse, carrying the
                                // code and the raw body.
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        code,
                                        errorBody,
                                        json,
                                        null
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
        callback(result)
    }

    override fun onFailure(call: Call<Unit>, throwable: Throwable) {
        // UnknownHostException becomes CannotResolveHost and SocketTimeoutException becomes
        // Timeout, both keeping the cause. Any other throwable becomes a generic Failure.
        val error = when (throwable) {
            is UnknownHostException -> NetworkServiceError.ConnectionError(
                ConnectionFailure.CannotResolveHost(
                    throwable
                )
            )
            is SocketTimeoutException -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(throwable))
            else -> NetworkServiceError.Failure(throwable)
        }
        callback(Result.failure(error))
    }
}
