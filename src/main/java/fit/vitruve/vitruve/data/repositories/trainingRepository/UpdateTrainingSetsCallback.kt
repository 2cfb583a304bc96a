/*
 * Turns the outcome of an update-training-sets request into a Result<Unit> for the callback.
 * onResponse sorts by HTTP status: 2xx succeeds, 401 and 408 map directly, 5xx becomes
 * ServerError, and other statuses are classified by the JSON "message" field of the error body.
 * onFailure maps transport exceptions to connection errors.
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
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpdateTrainingSetsCallback(private val callback: (Result<Unit>) -> Unit) : Callback<Unit> {
    override fun onResponse(call: Call<Unit>, resp: Response<Unit>) {
        val statusCode = resp.raw().code
        when {
            // A Unit response carries no body, so any 2xx status counts as success.
            Unit::class == Unit::class && statusCode in 200..299 -> callback(Result.success(Unit))
            resp.body() != null && statusCode in 200..299 -> callback(Result.success(resp.body()!!))
            statusCode == 401 -> callback(Result.failure(AuthenticationError.Unauthorized))
            // A 408 has no exception behind it, so Timeout gets a null cause, unlike the Timeout
            // built in onFailure.
            statusCode == 408 -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
            else -> {
                // The error body is read once into a string and reused both for parsing and for
                // every error built below.
                val rawErrorBody = resp.errorBody()?.string()
                var jsonElement: JsonElement? = null

                val loopBackMessage = try {
                    jsonElement = JsonParser.parseString(rawErrorBody)
                    jsonElement?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    Firebase.crashlytics.recordException(e)
                    // Reset so that a body which parses but is not an object with a string
                    // message, such as [1], passes no element along.
                    jsonElement = null
                    null
                }

                // Checked after parsing, so a 503 whose message starts with the unauthorized text
                // still becomes ServerError, not Unauthorized.
                if (statusCode in 500..599) {
                    return callback(Result.failure(NetworkServiceError.ServerError(rawErrorBody, loopBackMessage)))
                }

                return when (loopBackMessage) {
                    null -> callback(
                        Result.failure(
                            NetworkServiceError.InvalidResponse(
                                statusCode,
                                rawErrorBody,
                                jsonElement,
                                null
                            )
                        )
                    )

                    else -> {
                        // Case-insensitive prefix match with Locale.ROOT, so the outcome does not
                        // depend on the device language; any other message is returned as
                        // InvalidResponse carrying that message.
                        if (!(loopBackMessage.uppercase(Locale.ROOT)
                                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)))
                        ) {
                            callback(
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        statusCode,
                                        rawErrorBody,
                                        jsonElement,
                                        loopBackMessage
                                    )
                                )
                            )
                            return
                        }

                        // A status outside 5xx whose message starts with the UNAUTHORIZED raw
                        // value is treated the same as a 401.
                        callback(Result.failure(AuthenticationError.Unauthorized))
                    }
                }
            }
        }
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        // Only UnknownHostException and SocketTimeoutException get specific connection errors that
        // keep the exception as cause; anything else becomes a generic Failure.
        return when (t) {
            is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
