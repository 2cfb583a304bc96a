/*
 * Turns the outcome of a Retrofit call that returns a ResponseBody into a kotlin Result and hands
 * it to the supplied callback exactly once. onResponse passes a 2xx body through as success. For
 * error status codes it picks a timeout, authentication, server or invalid-response error, reading
 * a JSON "message" field from the error body when there is one. onFailure maps transport
 * exceptions to connection errors.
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

class AddRepetitionsCallback(
    private val callback: (Result<ResponseBody>) -> Unit
) : Callback<ResponseBody> {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        val statusCode = response.raw().code
        // The body is read only for successful responses; an error response leaves it null, so
        // control reaches the status-code branches.
        val body: ResponseBody? = if (response.isSuccessful) {
            response.body()
        } else null

        when {
            ResponseBody::class == Unit::class && statusCode in 200..299 ->
                return callback(Result.success(Unit as ResponseBody))
            // A 2xx response with no body, such as 204, skips this branch and ends up as an
            // InvalidResponse carrying its status code.
            body != null && statusCode in 200..299 ->
                return callback(Result.success(body))
            else -> {
                when (statusCode) {
                    // A 408 becomes a timeout with a null cause, because no exception was thrown.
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
                        // A missing "message" key yields null without throwing; invalid JSON or a
                        // non-object body throws, is recorded in Crashlytics, and leaves both
                        // errorDict and errorMessage null.
                        val errorMessage: String? = try {
                            errorDict = JsonParser.parseString(errorString)
                            errorDict?.asJsonObject?.get("message")?.asString
                        } catch (e: Throwable) {
                            Firebase.crashlytics.recordException(e)
                            errorDict = null
                            null
                        }

                        // Any 5xx becomes ServerError with the raw text and the parsed message,
                        // even when the message says unauthorized.
                        if (statusCode in 500..599) {
                            return callback(Result.failure(
                                NetworkServiceError.ServerError(errorString, errorMessage)
                            ))
                        } else {
                            // A message starting with the UNAUTHORIZED raw value, ignoring case,
                            // becomes Unauthorized. A null message gives an InvalidResponse
                            // without a message. Any other message makes let return Unit, so
                            // control goes on to the final InvalidResponse.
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

                            // For example, a 404 with {"message":"Not found"} gives
                            // InvalidResponse(404, the raw text, the parsed object, "Not found").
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

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Only host lookup failures and socket timeouts get specific connection errors that keep
        // the exception as their cause; every other throwable is wrapped in Failure.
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
