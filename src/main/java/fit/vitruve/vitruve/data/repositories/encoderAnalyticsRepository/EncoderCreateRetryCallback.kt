/*
 * Maps the result of a retried encoder creation request to a Result<EncoderEntity> for the given
 * callback, following the same status and error-body rules as EncoderCreateCallback. Success needs
 * both a 2xx code and a non-null body. Failures are classified first by status code, then by the
 * message field of the JSON error body. onFailure classifies transport exceptions by their type.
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

class EncoderCreateRetryCallback(
    private val callback: (Result<EncoderEntity>) -> Unit
): Callback<EncoderEntity> {
    override fun onResponse(call: Call<EncoderEntity>, response: Response<EncoderEntity>) {
        val code = response.raw().code
        // A 2xx response whose body() is null is not a success here; it falls into the status-code
        // mapping below.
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
                // For every other code the error body string is parsed as JSON. If parsing or
                // message extraction throws, the exception goes to Crashlytics and both parsed
                // values stay null, so later branches see no message.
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

                // For example, a 502 with a body that is not JSON gives ServerError(body, null),
                // because the failed parse leaves the message null.
                when(code) {
                    in 500..599 -> {
                        Result.failure(NetworkServiceError.ServerError(errorString, errorMessage))
                    }
                    else -> {
                        // Example: a 400 with {"error":1} has no message field, so it yields
                        // InvalidResponse(400, body, json, null).
                        if (errorMessage == null) {
                            Result.failure(NetworkServiceError.InvalidResponse(code, errorString, errorJson, null))
                        } else if (errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                            Result.failure(AuthenticationError.Unauthorized)
                        } else {
                            // Only the same-UUID message is recognised, and it sets knownError. An
                            // unmatched message leaves knownError null, which produces
                            // InvalidResponse with the message attached.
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
        // Failures without a response: an unknown host maps to CannotResolveHost, a socket timeout
        // maps to Timeout, and other exceptions are wrapped as Failure.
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
