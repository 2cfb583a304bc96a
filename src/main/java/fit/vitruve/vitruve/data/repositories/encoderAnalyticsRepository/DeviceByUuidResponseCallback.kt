/*
 * Maps a Retrofit response or transport failure for an encoder request into a Result for the
 * callback. onResponse succeeds only with a 2xx code and a non-null body. Every other response
 * becomes a typed failure chosen from the status code and, for most codes, from a message field in
 * the JSON error body. onFailure sorts thrown exceptions into host-resolution, timeout or generic
 * failures.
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
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class DeviceByUuidResponseCallback(
    private val callback: (Result<EncoderEntity?>) -> Unit
) : Callback<EncoderEntity?> {
    override fun onResponse(
        call: Call<EncoderEntity?>,
        response: Response<EncoderEntity?>
    ) {

        val code = response.raw().code
        // The body is taken only from successful responses, so on an error status it stays null
        // and the details come from errorBody.
        val body = response.takeIf { it.isSuccessful }?.body()
        val success = code in 200..299

        if (EncoderEntity::class == Unit::class && success) { // for Calls with no return type
            @Suppress("UNCHECKED_CAST")
            return callback(Result.success(Unit as EncoderEntity?))
        }

        // A 2xx with a null body also lands here; it has no error body to parse, so it ends as
        // InvalidResponse carrying its 2xx code.
        if (body == null || !success) {

            val result: Result<EncoderEntity?> =
                when (code) {
                    // Codes 401 and 408 are decided by the code alone, before any error body is
                    // read.
                    401 -> Result.failure(AuthenticationError.Unauthorized)
                    408 -> Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(
                                null
                            )
                        )
                    )
                    else -> {
                        val respStr = response.errorBody()?.string()
                        var json: JsonElement? = null
                        // Unparseable text, a non-object value or an unreadable message is sent to
                        // Crashlytics and leaves both json and jsonMessage null. A missing message
                        // key gives a null message but keeps the parsed json.
                        val jsonMessage =
                            runCatching {
                                json = JsonParser.parseString(respStr)
                                json?.asJsonObject?.get("message")?.asString
                            }.getOrElse {
                                it.let(Firebase.crashlytics::recordException)
                                json = null
                                null
                            }

                        // Every 5xx becomes ServerError whatever the message, e.g. 503 with
                        // {"message":"down"} gives ServerError(raw text, "down").
                        if (code in 500..599) {
                            Result.failure(
                                NetworkServiceError.ServerError(
                                    respStr,
                                    jsonMessage
                                )
                            )
                        } else if (jsonMessage == null) {
                            // Any non-5xx without a usable message, e.g. 404 with an HTML page,
                            // yields InvalidResponse with a null message.
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    code,
                                    respStr,
                                    json,
                                    null
                                )
                            )
                        } else {
                            // Both sides are uppercased with Locale.ROOT, so the prefix test
                            // ignores case and locale-specific case rules. A matching message maps
                            // to Unauthorized whatever the status code.
                            val normalizedMessage = jsonMessage.uppercase(Locale.ROOT)
                            val expectedPrefix = ErrorMessage.UNAUTHORIZED.rawValue.uppercase(
                                Locale.ROOT
                            )
                            if (normalizedMessage.startsWith(expectedPrefix)) {
                                Result.failure(AuthenticationError.Unauthorized)
                            } else {
                                // Any other message is kept, e.g. 422 with {"message":"bad uuid"}
                                // gives InvalidResponse(422, raw text, json, "bad uuid").
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        code,
                                        respStr,
                                        json,
                                        jsonMessage
                                    )
                                )
                            }
                        }
                    }
                }
            return callback(result)
        }

        callback(Result.success(body))
    }

    /**
     * Called when no HTTP response arrived. Unknown hosts and socket timeouts get their own
     * ConnectionFailure with the cause attached; any other throwable is wrapped as Failure.
     */
    override fun onFailure(call: Call<EncoderEntity?>, t: Throwable) {
        when (t) {
            is UnknownHostException -> callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.CannotResolveHost(t)
                    )
                )
            )
            is SocketTimeoutException -> callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(t)
                    )
                )
            )
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
