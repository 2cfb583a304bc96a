/*
 * Turns the Retrofit outcome of a device creation request into a Result<EncoderEntity> and passes
 * it to the supplied callback. onResponse accepts a 2xx response with a body as success. Otherwise
 * it maps the status code into authentication, server, device or invalid-response errors, and for
 * codes other than 401 and 408 it also uses the parsed JSON error body. onFailure covers requests
 * that produced no HTTP response and sorts them by exception type.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.DeviceDataError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EncoderCreateCallback(
    private val callback: (Result<EncoderEntity>) -> Unit
): Callback<EncoderEntity> {
    override fun onResponse(call: Call<EncoderEntity>, response: Response<EncoderEntity>) {
        val code = response.raw().code
        // body stays null for any non-2xx response, so only a 2xx response with a non-null body
        // reaches Result.success below.
        val body = if (response.isSuccessful) {
            response.body()
        } else {
            null
        }
        callback(if (EncoderEntity::class == Unit::class && code in (200..299)) {
            Result.success(Unit as EncoderEntity)
        }
        else if (body != null && code in 200..299) {
            Result.success(body)
        }
        else when(code) {
            401 -> {
                Result.failure(AuthenticationError.Unauthorized)
            }
            408 -> {
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
            }
            else -> {
                // The error body is read once as a string, and Gson pulls its top-level message
                // field. A body that is not a JSON object makes asJsonObject throw. The catch
                // records that exception to Crashlytics and leaves both errorJson and errorMessage
                // null.
                val errorString = response.errorBody()?.string()
                val parsedError = try {
                    val e = JsonParser.parseString(errorString)
                    val message = e.asJsonObject["message"]?.asString
                    e to message
                } catch (exception: Throwable) {
                    Firebase.crashlytics.recordException(exception)
                    null
                }
                val errorJson = parsedError?.first
                val errorMessage = parsedError?.second
                var knownError: Throwable? = null

                // Every 5xx becomes ServerError whatever the message says; for example, a 503 with
                // {"message":"down"} gives ServerError(body, "down").
                when(code) {
                    in 500..599 -> {
                        Result.failure(NetworkServiceError.ServerError(errorString, errorMessage))
                    }
                    else -> {
                        // Without a message, the raw body and parsed JSON go into InvalidResponse;
                        // for example, a 404 whose JSON lacks message gives InvalidResponse(404,
                        // body, json, null).
                        if (errorMessage == null) {
                            Result.failure(NetworkServiceError.InvalidResponse(code, errorString, errorJson, null))
                        } else if (errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                            Result.failure(AuthenticationError.Unauthorized)
                        } else {
                            // The uppercased message is checked against known raw values, and only
                            // the same-UUID message becomes a DeviceDataError. Any other message
                            // falls through to InvalidResponse, which carries the message text.
                            when(errorMessage.uppercase()) {
                                ErrorMessage.ALREADY_EXISTS_DEVICE_WITH_SAME_UUID.rawValue -> {
                                    knownError = DeviceDataError.AlreadyExistsDeviceWithSameUUid()
                                }
                            }
                            if (knownError != null) {
                                Result.failure(knownError)
                            } else {
                                Result.failure(NetworkServiceError.InvalidResponse(code, errorString, errorJson, errorMessage))
                            }
                        }
                    }
                }
            }
        })
    }

    override fun onFailure(call: Call<EncoderEntity>, t: Throwable) {
        // Reached when no HTTP response exists. DNS failures become CannotResolveHost, socket
        // timeouts become Timeout with the cause, and anything else is wrapped in
        // NetworkServiceError.Failure.
        val result: Result<EncoderEntity> = when (t) {
            is UnknownHostException -> {
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t)))
            }
            is SocketTimeoutException -> {
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
            }
            else -> Result.failure(NetworkServiceError.Failure(t))
        }
        callback(result)
    }

}
