/*
 * Converts the outcome of an enqueued addRecords resend into one Result for the wrapped callback.
 * A reply with a 2xx code and a non-null body succeeds. A reply with any other code is mapped by
 * its status and by the "message" field of its JSON error body. A call with no reply is mapped
 * from its throwable in onFailure.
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
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class AddRecordsResendCallback(
    private val callback: (Result<ResponseBody>) -> Unit
) : Callback<ResponseBody>
{
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        val code = response.raw().code
        // body is non-null only for successful replies, so error statuses never pass the success
        // test below.
        val body = response.body().takeIf { response.isSuccessful }

        // Unit-typed endpoints succeed without a body.
        return if (ResponseBody::class == Unit::class) {
            code.takeIf { it in 200 .. 299 }?.let { callback(Result.success(Unit as ResponseBody)) }
        } else {
            // Success needs both a body and a 2xx code. A 204 has no body, so it is mapped to
            // InvalidResponse(204, null, null, null).
            body?.takeIf { code in 200 .. 299 }?.let { callback(Result.success(it)) }
        } ?: run { // The API did not provide a successful response with an expected body.
            callback(
                when (code) {
                    // 401 and 408 skip body parsing. The 408 timeout carries no throwable, unlike
                    // a socket timeout in onFailure.
                    401 -> Result.failure(AuthenticationError.Unauthorized)
                    408 -> Result.failure(NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(null)
                    ))
                    else -> {
                        response.errorBody()?.string().let { body ->
                            var json: JsonElement? = null
                            var message: String? = null
                            try {
                                json = JsonParser.parseString(body)
                                // A message is read only from a JSON object whose "message" field
                                // is a primitive. Anything else throws, is recorded, and leaves
                                // json and message both null.
                                message = json?.asJsonObject?.get("message")?.asString
                            } catch (e: Throwable) {
                                Firebase.crashlytics.recordException(e)
                                json = null
                                message = null
                            }

                            // Every 5xx becomes ServerError: a 500 with {"message":"oops"} yields
                            // ServerError(body, "oops").
                            when (code) {
                                in 500..599 -> Result.failure(
                                    NetworkServiceError.ServerError(
                                        body,
                                        message
                                    )
                                )
                                else -> when {
                                    // The message prefix is compared in upper case, so
                                    // "unauthorized …" and "UNAUTHORIZED …" both map to
                                    // Unauthorized when that is the ErrorMessage.UNAUTHORIZED
                                    // text.
                                    message?.uppercase()
                                        ?.startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                                        == true -> Result.failure(
                                        AuthenticationError.Unauthorized
                                    )
                                    // A 400 with {"message":"bad"} gives InvalidResponse(400,
                                    // body, json, "bad").
                                    message != null -> Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            code,
                                            body,
                                            json,
                                            message
                                        )
                                    )
                                    else -> {
                                        Result.failure(
                                            NetworkServiceError.InvalidResponse(
                                                code,
                                                body,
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
            )
        }
    }

    /**
     * An UnknownHostException maps to CannotResolveHost, a SocketTimeoutException to Timeout, and
     * any other throwable to Failure.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        callback(
            when (t) {
                is UnknownHostException -> Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                )
                is SocketTimeoutException -> Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                )
                else -> Result.failure(NetworkServiceError.Failure(t))
            }
        )
    }
}
