/*
 * Finishes a delete-user request once backend reachability is known, and turns the outcome into a
 * Result for the caller's callback. It is invoked with the availability flag. When the flag is
 * false it fails at once; otherwise it enqueues the prepared Retrofit call. HTTP responses are
 * sorted by status code and by the message field of a JSON error body, and transport failures are
 * sorted by exception type. Every path calls the callback once.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.MigrationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeleteUserTokenRefreshAvailabilityCheck(private val callback: (Result<Any>) -> Unit,
                                        private val call: Call<Unit>
): (Boolean) -> Unit {

    /**
     * When the backend is reported unreachable, the call is never enqueued and the caller gets
     * BackendServerUnreachable.
     */
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        } else {
            call.enqueue(object : Callback<Unit> {
                override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                    // The status code drives every branch below; the body is kept only for
                    // successful responses.
                    val code = response.raw().code
                    val responseData = if (response.isSuccessful) response.body() else null

                    val result: Result<Any> =
                        when {
                            // Any status from 200 to 299 resolves to success carrying Unit,
                            // whatever the body holds.
                            Unit::class == Unit::class && code in 200..299 -> Result.success(
                                Unit
                            )
                            responseData != null && code in 200..299 -> Result.success(responseData)
                            // 401 maps to Unauthorized and 408 maps to a Timeout with no cause,
                            // without reading the error body.
                            code == 401 -> Result.failure(AuthenticationError.Unauthorized)
                            (code == 408) -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                            else -> {
                                // The error body is read into a string once, and that same string
                                // feeds parsing and every error value below; it may be null.
                                val errorBodyString = response.errorBody()?.string()
                                var jsonObject: JsonElement? = null
                                var errorBodyMsg: String? = null
                                // If the body isn't a JSON object or its message isn't a string,
                                // the exception goes to Crashlytics, the parsed element is dropped
                                // and the message stays null.
                                try {
                                    jsonObject = JsonParser.parseString(errorBodyString)
                                    errorBodyMsg = jsonObject
                                        ?.asJsonObject
                                        ?.get("message")
                                        ?.asString
                                } catch (e: Throwable) {
                                    Firebase.crashlytics.recordException(e)
                                    jsonObject = null
                                }

                                // Precedence: any 5xx status becomes ServerError even when a
                                // message exists. Otherwise, no message gives InvalidResponse, and
                                // a message starting with the unauthorized text, ignoring case,
                                // gives Unauthorized. Anything else goes to the no-data check. For
                                // example, 503 with a message gives ServerError, and 404 with no
                                // message field gives InvalidResponse with a null message.
                                Result.failure(
                                    if (code in 500..599)
                                        NetworkServiceError.ServerError(errorBodyString, errorBodyMsg)
                                    else if (errorBodyMsg == null) {
                                        NetworkServiceError.InvalidResponse(
                                            code,
                                            errorBodyString,
                                            jsonObject,
                                            errorMessage = null
                                        )
                                    } else if (errorBodyMsg.uppercase()
                                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                                    ) {
                                        AuthenticationError.Unauthorized
                                    } else {
                                        val overridingError: Throwable? =
                                            if (errorBodyMsg.uppercase() == ErrorMessage.NO_DATA_IN_REALTIME_DB.rawValue)
                                                MigrationError.NoMigrationNeeded
                                            else
                                                null
                                        if (overridingError != null) {
                                            // NoMigrationNeeded is delivered here, and the return
                                            // leaves onResponse so that the callback below is not
                                            // called a second time.
                                            callback(Result.failure(overridingError))
                                            return
                                        }
                                        NetworkServiceError.InvalidResponse(
                                            code,
                                            errorBodyString,
                                            jsonObject,
                                            errorMessage = errorBodyMsg
                                        )
                                    }
                                )
                            }
                        }
                    callback(result)
                }

                // Failures with no HTTP response arrive here: an unresolved host and a socket
                // timeout get their own ConnectionFailure, and anything else is wrapped as a
                // generic Failure.
                override fun onFailure(call: Call<Unit>, t: Throwable) {
                    val result: Result<Any> = if (t is UnknownHostException){
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.CannotResolveHost(t)
                            )
                        )
                    } else if (t is SocketTimeoutException){
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.Timeout(t)
                            )
                        )
                    } else {
                        Result.failure(NetworkServiceError.Failure(t))
                    }
                    callback(result)
                }
            })
        }
    }
}
