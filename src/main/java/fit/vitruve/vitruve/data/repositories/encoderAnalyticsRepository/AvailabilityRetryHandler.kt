/*
 * Turns a backend availability answer into a single Result for an encoder request. When the
 * backend is reported unreachable, it fails at once. Otherwise it enqueues the stored Retrofit
 * call and maps the HTTP response, or the transport failure, onto success, authentication or
 * network error types. Every branch below hands one Result to the callback. The handler itself is
 * the (Boolean) -> Unit function that the availability check invokes.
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

/**
 * callback receives the outcome, and call is the prepared request, which is enqueued only after a
 * positive availability answer.
 */
class AvailabilityRetryHandler(
    private val callback: (Result<EncoderEntity>) -> Unit,
    private val call: Call<EncoderEntity>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        // A false answer skips the network request entirely and reports the backend server as
        // unreachable.
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }

        call.enqueue(object : Callback<EncoderEntity> {
            override fun onResponse(call: Call<EncoderEntity>, response: Response<EncoderEntity>) {
                // The status is read from the raw response so that the 2xx, 401, 408 and 5xx
                // ranges can be matched explicitly below.
                val statusCode = response.raw().code
                // The body is taken only for successful responses; a 2xx with a null body falls
                // through the status checks and ends in the final InvalidResponse branch.
                val encoderResponse = if (response.isSuccessful) response.body() else null
                when {
                    EncoderEntity::class == Unit::class &&
                            statusCode in 200..299 -> callback(Result.success(Unit as EncoderEntity))
                    encoderResponse != null && statusCode in 200..299 -> {
                        callback(Result.success(encoderResponse))
                    }
                    // A 401 is mapped to Unauthorized before any error body is read.
                    statusCode == 401 -> callback(Result.failure(AuthenticationError.Unauthorized))
                    // A 408 carries no throwable because the timeout comes from the HTTP status,
                    // not from a socket exception.
                    statusCode == 408 -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                    else -> {
                        // The error body is read into a string once, and that string is reused for
                        // parsing and for the error values below.
                        val errorString = response.errorBody()?.string()
                        // Any failure while reading the error body drops both the parsed JSON and the message
                        var errorJson: JsonElement? = null
                        val errorData = try {
                            errorJson = JsonParser.parseString(errorString)
                            // Only a JSON object with a string "message" field yields errorData;
                            // for example {"message":"Unauthorized token"} gives "Unauthorized
                            // token", a missing field gives null, and an array throws into the
                            // catch.
                            errorJson?.asJsonObject?.get("message")?.asString
                        } catch (exception: Throwable) {
                            Firebase.crashlytics.recordException(exception)
                            errorJson = null
                            null
                        }

                        when {
                            // Any 5xx becomes ServerError, whether or not a message was parsed.
                            statusCode in 500..599 -> callback(Result.failure(NetworkServiceError.ServerError(errorString, errorData)))
                            errorData != null -> {
                                // A case-insensitive prefix match against the UNAUTHORIZED message
                                // treats a non-401 status carrying that message as an
                                // authentication failure; the return skips the InvalidResponse
                                // below.
                                if (errorData.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                    callback(Result.failure(AuthenticationError.Unauthorized))
                                    return
                                }
                                callback(Result.failure(NetworkServiceError.InvalidResponse(statusCode, errorString, errorJson, errorData)))
                            }
                            else -> callback(Result.failure(NetworkServiceError.InvalidResponse(statusCode, errorString, errorJson, null)))
                        }
                    }
                }
            }

            override fun onFailure(call: Call<EncoderEntity>, t: Throwable) {
                // Transport failures: DNS resolution failures and socket timeouts get specific
                // ConnectionFailure types, and anything else is wrapped as Failure.
                when (t) {
                    is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
                    is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
                    else -> {
                        callback(Result.failure(NetworkServiceError.Failure(t)))
                    }
                }
            }

        })
    }
}
