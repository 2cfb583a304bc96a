/*
 * Runs a Retrofit request for an EncoderEntity once the backend's availability is known, and turns
 * every outcome into a Result passed to the callback. It is invoked with an availability flag and
 * enqueues the call only when the flag is true. Responses are sorted in a fixed order: 2xx with a
 * body, then 401 and 408, then a parsed error-body "message" used to pick between server,
 * unauthorized and invalid-response errors. Transport failures are mapped by exception type.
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

class AvailabilityEnqueuer (
        val callback: (Result<EncoderEntity>) -> Unit,
        val call: Call<EncoderEntity>,
    ): (Boolean) -> Unit {

    override fun invoke(isAvailable: Boolean) {
        if (isAvailable) {
            call.enqueue(responseCallback(callback))
        } else {
            // Unavailability fails fast with BackendServerUnreachable, and the call is never
            // enqueued.
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        }
    }

    fun responseCallback(callback: (Result<EncoderEntity>) -> Unit): Callback<EncoderEntity> {
        return object : Callback<EncoderEntity> {
            override fun onResponse(call: Call<EncoderEntity>, response: Response<EncoderEntity>) {
                val code = response.raw().code
                val success = response.isSuccessful
                // Body is read only for successful responses, so a non-2xx reply always has a null
                // body here.
                val body: EncoderEntity? = if (success) response.body() else null

                // A 2xx reply succeeds without a body when the entity type is Unit.
                if (Unit::class == EncoderEntity::class && code in 200..299) {
                    return callback(Result.success(Unit as EncoderEntity))
                } else {
                    // A 2xx reply with a null body also takes this path, where the error body is
                    // null, so it ends as InvalidResponse with no message.
                    if (body == null || code !in 200..299) {
                        when (code) {
                            401 -> return callback(Result.failure(AuthenticationError.Unauthorized))
                            408 -> return callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                        }
                        var json: JsonElement? = null
                        val errorString = response.errorBody()?.string()
                        // Any parse failure, including a non-object or missing "message", is
                        // recorded to Crashlytics and treated as no message, with json reset to
                        // null.
                        val message = try {
                            json = JsonParser.parseString(errorString)
                            json?.asJsonObject?.get("message")?.asString
                        } catch (e: Throwable) {
                            Firebase.crashlytics.recordException(e)
                            json = null
                            null
                        }

                        when {
                            // Server errors are checked before the message, so a 5xx always yields
                            // ServerError even when the body carries a message.
                            code in 500..599 -> {
                                return callback(Result.failure(NetworkServiceError.ServerError(errorString, message)))
                            }
                            message == null -> {
                                return callback(Result.failure(NetworkServiceError.InvalidResponse(code, errorString, json, null)))
                            }
                        }

                        val errorMessage = message?.uppercase() ?: "UNDEFINED"
                        // Both sides are uppercased, so this is a case-insensitive prefix match on
                        // the error message.
                        if (errorMessage.startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()))
                            return callback(Result.failure(AuthenticationError.Unauthorized))
                        else return callback(Result.failure(NetworkServiceError.InvalidResponse(code, errorString, json, message)))
                    }

                    // Reached only for a 2xx reply with a non-null body.
                    callback(Result.success(body))
                }
            }

            /**
             * Host lookup failures and socket timeouts get their own connection errors, and
             * anything else is wrapped as a generic Failure.
             */
            override fun onFailure(call: Call<EncoderEntity>, t: Throwable) {
                if (t is UnknownHostException) callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
                else if (t is SocketTimeoutException) callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
                else callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
