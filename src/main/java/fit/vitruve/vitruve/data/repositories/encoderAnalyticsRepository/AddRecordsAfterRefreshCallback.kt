/*
 * Turns the outcome of an enqueued addRecords retry into one Result for the stored callback.
 * onResponse handles replies that reached the server: a 2xx reply with a body succeeds, and any
 * other reply is classified by status code and by a "message" field parsed from the error body.
 * onFailure handles calls that produced no reply and maps the throwable to a connection or generic
 * failure.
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

internal class AddRecordsAfterRefreshCallback(
    private val callback: (Result<ResponseBody>) -> Unit
) : Callback<ResponseBody>
{
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        val code = response.raw().code
        // Retrofit fills body() only for successful replies, and the takeIf keeps it null
        // otherwise, so a non-2xx reply always reaches the failure branch below.
        val body = response.body().takeIf { response.isSuccessful }

        // Unit-typed endpoints succeed without a body.
        return if (ResponseBody::class == Unit::class) {
            code.takeIf { it in 200 .. 299 }?.let { callback(Result.success(Unit as ResponseBody)) }
        } else {
            // A 2xx reply with a null body is not a success: a 204 falls through with a null error
            // body and ends as InvalidResponse(204, null, null, null).
            body?.takeIf { code in 200 .. 299 }?.let { callback(Result.success(it)) }
        } ?: run { // The API did not provide a successful response with an expected body.
            callback(
                when (code) {
                    // 401 and 408 are decided by status alone, before the error body is read.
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
                                // Only a JSON object whose "message" is a primitive yields a
                                // message; an array, a nested object, a JSON null or malformed
                                // text throws, and both values are reset to null.
                                message = json?.asJsonObject?.get("message")?.asString
                            } catch (e: Throwable) {
                                Firebase.crashlytics.recordException(e)
                                json = null
                                message = null
                            }

                            // Any 5xx becomes ServerError whatever the message, so a 503 with
                            // {"message":"down"} gives ServerError(body, "down").
                            when (code) {
                                in 500..599 -> Result.failure(
                                    NetworkServiceError.ServerError(
                                        body,
                                        message
                                    )
                                )
                                else -> when {
                                    // The prefix match ignores case, so a 403 whose message starts
                                    // with the ErrorMessage.UNAUTHORIZED text is reported as
                                    // Unauthorized, just like a 401.
                                    message?.uppercase()
                                        ?.startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                                        == true -> Result.failure(
                                        AuthenticationError.Unauthorized
                                    )
                                    // For example, a 404 with {"message":"Not found"} becomes
                                    // InvalidResponse(404, body, json, "Not found").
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
     * DNS failures and socket timeouts get their own connection reasons, and any other throwable
     * is wrapped as a generic Failure.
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
