/*
 * Classifies the outcome of a retried add-repetitions request into a Result and hands it to the
 * callback once, with no token refresh or resend. Response handling tries a 2xx body first, then
 * 408 and 401, and then parses the error body. Transport failures are mapped by exception type.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import okhttp3.ResponseBody

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.Result

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RetryAddRepetitionsCallback(
    private val callback: (Result<ResponseBody>) -> Unit
) : Callback<ResponseBody> {

    /**
     * body is taken only from a successful response. A 2xx with a null body drops to the status
     * switch and ends in the error-body branch with no error body.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        val statusCode = response.raw().code
        val body: ResponseBody? = if (response.isSuccessful) {
            response.body()
        } else null

        when {
            ResponseBody::class == Unit::class && statusCode in 200..299 ->
                return callback(Result.success(Unit as ResponseBody))
            body != null && statusCode in 200..299 ->
                return callback(Result.success(body))
            else -> {
                when (statusCode) {
                    408 ->
                        return callback(Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                        ))
                    401 ->
                        return callback(Result.failure(AuthenticationError.Unauthorized))
                    else -> {
                        // Handle other error codes
                        val errorString = response.errorBody()?.string()
                        var errorDict: JsonElement? = null
                        // Any throw while parsing or reading the message is recorded and leaves
                        // both errorDict and errorMessage null. A body that is not a JSON object
                        // is one example.
                        val errorMessage: String? = try {
                            errorDict = JsonParser.parseString(errorString)
                            errorDict?.asJsonObject?.get("message")?.asString
                        } catch (e: Throwable) {
                            Firebase.crashlytics.recordException(e)
                            errorDict = null
                            null
                        }

                        // 5xx is checked before the message, so a server error is reported as
                        // ServerError even when the body's message begins with the unauthorized
                        // text.
                        if (statusCode in 500..599) {
                            return callback(Result.failure(
                                NetworkServiceError.ServerError(errorString, errorMessage)
                            ))
                        } else {
                            // When errorMessage is null, the elvis returns InvalidResponse without
                            // a message. When it is non-null but does not start with the
                            // unauthorized text, let yields Unit rather than null, so control
                            // reaches the InvalidResponse that carries the message.
                            errorMessage?.let {
                                if (
                                    errorMessage.uppercase()
                                        .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                                ) {
                                    return callback(Result.failure(
                                        AuthenticationError.Unauthorized
                                    ))
                                }
                            } ?: return callback(Result.failure(
                                NetworkServiceError.InvalidResponse(statusCode, errorString, errorDict, null)
                            ))

                            return callback(Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    statusCode,
                                    errorString,
                                    errorDict,
                                    errorMessage
                                )
                            ))
                        }
                    }
                }
            }
        }
    }

    /**
     * No exception type here triggers a refresh. Each maps to a connection failure or a generic
     * failure that keeps the throwable.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                return callback(Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                ))
            }
            is SocketTimeoutException -> {
                return callback(Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                ))
            }
            else -> {
                return callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
