/*
 * Maps the outcome of a record-value request that was re-sent after a token refresh into a Result
 * for the stored callback. A 2xx status with a usable body is reported as success. Failing
 * statuses are classified by code and, for codes other than 401, 408 and 5xx, by the error body's
 * JSON "message". Transport exceptions are sorted by type in onFailure. The callback is invoked
 * once per Retrofit notification.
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
import fit.vitruve.vitruve.data.models.training.UserPersonalRecordValue

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Keeps no state besides the callback, so it carries nothing between responses.
 */
class RecordValueCallbackAfterRefresh(
    private val callback: (Result<UserPersonalRecordValue>) -> Unit
) : Callback<UserPersonalRecordValue> {
    override fun onResponse(
        call: Call<UserPersonalRecordValue>,
        response: Response<UserPersonalRecordValue>
    ) {
        // The code is read from the raw response, so a 2xx response whose body failed to convert
        // to a value still falls into the error mapping.
        val statusCode = response.raw().code
        // Success requires a 2xx status, plus a non-null body unless the record type is Unit, in
        // which case Unit itself is passed as the value.
        when {
            if (UserPersonalRecordValue::class == Unit::class) {
                statusCode in 200..299
            } else {
                response.body() != null && statusCode in 200..299
            } -> {
                val value: UserPersonalRecordValue
                @Suppress("UNCHECKED_CAST")
                if (UserPersonalRecordValue::class == Unit::class) {
                    value = Unit as UserPersonalRecordValue
                } else {
                    value = response.body()!!
                }
                callback(Result.success(value))
                return
            }
        }

        // Example: a 408 gives ConnectionError(Timeout(null)). There is no exception to attach
        // here because the server answered.
        val result: Result<UserPersonalRecordValue> = when (statusCode) {
            401 -> Result.failure(AuthenticationError.Unauthorized)
            408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
            else -> {
                // The error body can be read only once, so its text is captured a single time for
                // both the raw string and the parsing.
                val errorBody: String? = response.errorBody()?.string()
                var errorBodyJson: JsonElement? = null
                // Any parse failure is recorded to Crashlytics and leaves both the message and the
                // JSON null. This covers non-JSON text, a non-object root or a message that is not
                // a primitive.
                val errorMessage: String? = try {
                    errorBodyJson = JsonParser.parseString(errorBody)
                    errorBodyJson?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    Firebase.crashlytics.recordException(e)
                    errorBodyJson = null
                    null
                }

                // Any 5xx becomes a ServerError with the raw body and the parsed message, whatever
                // that message says.
                when (statusCode) {
                    in 500..599 -> Result.failure(
                        NetworkServiceError.ServerError(
                            errorBody,
                            errorMessage
                        )
                    )
                    else ->
                        if (errorMessage == null) {
                            // No usable message means InvalidResponse with just the status, the
                            // raw body and any parsed JSON. Example: a 422 with the body "{}".
                            Result.failure(NetworkServiceError.InvalidResponse(statusCode, errorBody, errorBodyJson, null))
                        } else if (!errorMessage.uppercase()
                                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                        ) {
                            // The message is compared case-insensitively against the prefix
                            // ErrorMessage.UNAUTHORIZED's raw value. Only messages starting with
                            // it become Unauthorized, and all others are reported as
                            // InvalidResponse carrying the message.
                            return callback(
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        statusCode, errorBody, errorBodyJson, errorMessage
                                    )
                                )
                            )
                        } else {
                            Result.failure(AuthenticationError.Unauthorized)
                        }
                }
            }
        }
        return callback(result)
    }

    /**
     * UnknownHostException maps to CannotResolveHost and SocketTimeoutException maps to Timeout,
     * each keeping the exception. Every other throwable becomes a generic Failure.
     */
    override fun onFailure(call: Call<UserPersonalRecordValue>, t: Throwable) {
        when (t) {
            is UnknownHostException ->
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.CannotResolveHost(
                                t
                            )
                        )
                    )
                )
            is SocketTimeoutException ->
                callback(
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
