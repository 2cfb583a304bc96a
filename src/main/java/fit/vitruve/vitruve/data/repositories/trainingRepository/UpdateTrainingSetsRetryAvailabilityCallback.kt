/*
 * Turns a backend-availability answer into a finished Result for the caller. If the backend is
 * unavailable, it fails at once with BackendServerUnreachable. Otherwise it enqueues the Retrofit
 * call and maps what comes back. A 2xx status succeeds, 401 and 408 map straight to authentication
 * and timeout errors, and other statuses have their error body parsed as JSON to choose a server,
 * unauthorized or invalid-response error. Transport failures with no HTTP response are sorted by
 * exception type.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class UpdateTrainingSetsRetryAvailabilityCallback(
    private val callback: (Result<Unit>) -> Unit,
    private val retrofitCall: Call<Unit>,
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        when {
            // When the backend is reported unreachable, the Retrofit call is never enqueued.
            !isAvailable -> callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
            else -> retrofitCall.enqueue(object : Callback<Unit> {
                override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                    val code = response.raw().code
                    val error = when (code) {
                        in 200..299 -> {
                            callback(Result.success(Unit))
                            // This return leaves onResponse, so a 2xx skips the shared failure
                            // callback at the end and reports success only.
                            return
                        }
                        HttpURLConnection.HTTP_UNAUTHORIZED -> AuthenticationError.Unauthorized
                        HttpURLConnection.HTTP_CLIENT_TIMEOUT -> NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(null)
                        )
                        else -> {
                            // The raw body text is kept so that every error built below can carry
                            // it, even when it cannot be parsed.
                            val errorBodyString: String? = response.errorBody()?.string()
                            val (errorObject, message) = try {
                                // A null body, non-JSON text, a JSON value that isn't an object,
                                // or a non-string message can throw here and is caught below. A
                                // missing "message" key just gives a null message.
                                val errorResponse = JsonParser.parseString(errorBodyString)
                                errorResponse to errorResponse?.asJsonObject?.get("message")?.asString
                            } catch (error: Throwable) {
                                // Parse problems are recorded to Crashlytics but not rethrown, so
                                // the response is still classified by its status code with both
                                // values null.
                                Firebase.crashlytics.recordException(error)
                                null to null
                            }
                            // Any 5xx status becomes ServerError whatever the body holds. For
                            // example, a 503 with an HTML page gives ServerError(body, null).
                            when (code) {
                                in 500..599 -> NetworkServiceError.ServerError(
                                    errorBodyString,
                                    message,
                                )
                                else -> {
                                    when {
                                        // Without a message, other non-2xx statuses such as 404
                                        // become InvalidResponse with a null message.
                                        message == null -> NetworkServiceError.InvalidResponse(
                                            code,
                                            errorBodyString,
                                            errorObject,
                                            null,
                                        )
                                        // This is a case-insensitive prefix match, so a 403 whose
                                        // message starts with the UNAUTHORIZED text is reported as
                                        // an authentication error rather than an invalid response.
                                        message.uppercase().startsWith(
                                            ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                                        ) -> AuthenticationError.Unauthorized
                                        else -> NetworkServiceError.InvalidResponse(
                                            code,
                                            errorBodyString,
                                            errorObject,
                                            message,
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // Every non-2xx path arrives here with its mapped error.
                    callback(Result.failure(error))
                }

                // With no HTTP response, an unresolved host and a socket timeout get their own
                // connection errors, and anything else is wrapped as a generic failure.
                override fun onFailure(call: Call<Unit>, t: Throwable) {
                    callback(
                        Result.failure(
                            when (t) {
                                is UnknownHostException -> NetworkServiceError.ConnectionError(
                                    ConnectionFailure.CannotResolveHost(t)
                                )
                                is SocketTimeoutException -> NetworkServiceError.ConnectionError(
                                    ConnectionFailure.Timeout(t)
                                )
                                else -> NetworkServiceError.Failure(t)
                            }
                        )
                    )
                }
            })
        }
    }
}
