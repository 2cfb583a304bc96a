/*
 * Turns the Retrofit outcome of saving an encoder into a Result passed to the callback, once per
 * Retrofit callback. A successful response with a body succeeds, and 401 and 408 map directly.
 * Other error bodies are parsed as JSON for a message that selects a server, authentication,
 * device or generic invalid-response error. Transport exceptions go through onFailure.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.DeviceDataError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class SaveEncoderResponseCallback(
    private val callback: (Result<EncoderEntity>) -> Unit,
) : Callback<EncoderEntity> {

    override fun onResponse(call: Call<EncoderEntity>, response: Response<EncoderEntity>) {
        val body = if (response.isSuccessful) response.body() else null
        callback(
            if (body != null && response.code() in 200..299) {
                Result.success(body)
            } else when (response.code()) {
                HttpURLConnection.HTTP_UNAUTHORIZED -> Result.failure(AuthenticationError.Unauthorized)
                HttpURLConnection.HTTP_CLIENT_TIMEOUT -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                else -> {
                    val errorBody = response.errorBody()
                        ?.string()
                    var json: JsonElement? = null
                    // A body that fails to parse, or is not a JSON object, throws here. The error
                    // is recorded to Crashlytics and json and message both become null. A missing
                    // message field simply gives a null message.
                    val message = try {
                        json = JsonParser.parseString(errorBody)
                        json?.asJsonObject?.get("message")?.asString
                    } catch (error: Throwable) {
                        Firebase.crashlytics.recordException(error)
                        json = null
                        null
                    }
                    // Example: a 503 with body {"message":"down"} becomes ServerError(errorBody,
                    // "down"). Any 5xx keeps the message even when it is null.
                    when (response.code()) {
                        in 500..599 -> {
                            Result.failure(
                                NetworkServiceError.ServerError(errorBody, message)
                            )
                        }

                        else -> {
                            if (message == null) {
                                Result.failure(NetworkServiceError.InvalidResponse(response.code(), errorBody, json, null))
                            } else if (message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                Result.failure(AuthenticationError.Unauthorized)
                            } else {
                                // Only the already-exists-uuid message maps to a device error. Any
                                // other message falls back to InvalidResponse carrying the code,
                                // raw body, parsed json and message.
                                val error = when (message.uppercase()) {
                                    ErrorMessage.ALREADY_EXISTS_DEVICE_WITH_SAME_UUID.rawValue -> DeviceDataError.AlreadyExistsDeviceWithSameUUid()
                                    else -> null
                                }

                                if (error == null) {
                                    Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            response.code(),
                                            errorBody,
                                            json,
                                            message
                                        )
                                    )
                                } else {
                                    Result.failure(error)
                                }
                            }
                        }
                    }
                }
            }
        )
    }

    /**
     * These are failures without an HTTP response. Unresolvable hosts and socket timeouts become
     * connection errors that keep the exception, and anything else is wrapped as a generic
     * Failure.
     */
    override fun onFailure(call: Call<EncoderEntity>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            }
            is SocketTimeoutException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            }
            else -> {
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
