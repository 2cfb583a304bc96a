/*
 * Turns a Retrofit response or transport failure for an encoder lookup into one Result passed to
 * the caller's callback. onResponse treats a 2xx with a body as success and maps every other
 * outcome to an error type: 401 and messages starting with the unauthorized text become
 * authentication errors, 408 a timeout, 5xx a server error, and anything else an invalid response.
 * onFailure maps host-resolution failures and socket timeouts to connection errors and everything
 * else to a generic failure. The callback runs once for each response or failure.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EncoderDeviceResponseCallback(
    private val callback: (Result<EncoderEntity>) -> Unit
) : Callback<EncoderEntity> {

    override fun onResponse(call: Call<EncoderEntity>, response: Response<EncoderEntity>) {
        val code = response.raw().code
        // The body is read only for successful responses, because for error codes the payload is
        // in errorBody instead.
        val body = if (response.isSuccessful) response.body() else null

        when {
            // This branch covers the case where EncoderEntity is Unit itself, so an empty 2xx
            // response still counts as success.
            EncoderEntity::class == Unit::class && code in 200..299 -> callback.invoke(Result.success(Unit as EncoderEntity))
            // A 2xx with a null body falls through to the error mapping; for example, a 204 with
            // no content ends as InvalidResponse with code 204 and no message.
            body != null && code in 200..299 -> callback.invoke(Result.success(body))
            else -> {
                // 401 and 408 are mapped directly, without reading the error body.
                val error = when (code) {
                    401 -> AuthenticationError.Unauthorized
                    408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                    else -> {
                        // The raw text is kept so it can travel in the error even when it is not
                        // JSON.
                        val errorBody = response.errorBody()?.string()

                        var errorType: JsonElement? = null
                        var errorMessage: String? = null
                        // If parsing fails (the body is not JSON, is not an object, or its message
                        // is not a string), the exception is recorded and both values are reset,
                        // so classification falls back to ServerError or InvalidResponse without a
                        // message.
                        try {
                            errorType = JsonParser.parseString(errorBody)
                            errorMessage = errorType?.asJsonObject?.get("message")?.asString
                        } catch (throwable: Throwable) {
                            Firebase.crashlytics.recordException(throwable)
                            errorType = null
                            errorMessage = null
                        }
                        when {
                            // A 5xx takes precedence over any message, so a 503 whose JSON message
                            // says unauthorized is still a ServerError.
                            code in 500..599 -> NetworkServiceError.ServerError(
                                errorBody,
                                errorMessage
                            )
                            // Any other code with no readable message, for example a 404 with an
                            // empty body, becomes InvalidResponse and carries the parsed JSON, if
                            // there is any.
                            errorMessage == null -> NetworkServiceError.InvalidResponse(
                                code,
                                errorBody,
                                errorType,
                                null
                            )
                            else -> {
                                // Server might return an error code even if un-authenticated
                                if (errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                    // The prefix match ignores case, so a 403 whose message starts
                                    // with the unauthorized text in any casing is treated like a
                                    // 401.
                                    AuthenticationError.Unauthorized
                                } else {
                                    // This failure is built here because it needs the message, and
                                    // the return stops the shared invoke below from calling back a
                                    // second time.
                                    callback.invoke(
                                        Result.failure(NetworkServiceError.InvalidResponse(
                                            code,
                                            errorBody,
                                            errorType,
                                            errorMessage
                                        ))
                                    )
                                    return
                                }
                            }
                        }
                    }
                }
                // Single exit for every mapped error except the message-bearing InvalidResponse
                // above.
                callback.invoke(Result.failure(error))
            }
        }
    }

    /**
     * Runs when no HTTP response arrived at all, so only the exception type is available for
     * classification.
     */
    override fun onFailure(call: Call<EncoderEntity>, t: Throwable) =
        when(t) {
            is UnknownHostException -> callback.invoke(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.CannotResolveHost(t)
                    )
                )
            )

            is SocketTimeoutException -> callback.invoke(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(t)
                    )
                )
            )

            else -> callback.invoke(Result.failure(NetworkServiceError.Failure(t)))
        }
}
