/*
 * Turns a Retrofit response or transport failure for a personal-record-value request into a Result
 * for the stored callback. onResponse first checks for a 2xx status with a body and reports
 * success. Otherwise it maps 401 and 408 to fixed errors and 5xx to a server error. Other codes
 * become an invalid-response or unauthorized error, depending on the JSON "message" field of the
 * error body. onFailure maps exceptions by type, and each path invokes the callback exactly once.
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
 * Holds only the result callback, and both Retrofit entry points end by invoking it.
 */
class RecordValueCallback(
    private val callback: (Result<UserPersonalRecordValue>) -> Unit
) : Callback<UserPersonalRecordValue> {
    override fun onResponse(
        call: Call<UserPersonalRecordValue>,
        response: Response<UserPersonalRecordValue>
    ) {
        // The status comes from the raw OkHttp response. A 2xx response with a null body is not
        // counted as success and falls through to the error mapping below.
        val statusCode = response.raw().code
        // When the record type is Unit, no body is needed and only the status range decides
        // success. Otherwise the body must also be non-null.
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

        // 401 and 408 map straight to errors without reading the error body.
        val result: Result<UserPersonalRecordValue> = when (statusCode) {
            401 -> Result.failure(AuthenticationError.Unauthorized)
            408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
            else -> {
                // string() consumes the one-shot error body, so it is read once here and reused
                // for both the raw text and the JSON parsing.
                val errorBody: String? = response.errorBody()?.string()
                var errorBodyJson: JsonElement? = null
                // Malformed JSON, a non-object root or a non-primitive message throws. The throw
                // is caught, recorded to Crashlytics, and yields a null message with no JSON kept.
                val errorMessage: String? = try {
                    errorBodyJson = JsonParser.parseString(errorBody)
                    errorBodyJson?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    Firebase.crashlytics.recordException(e)
                    errorBodyJson = null
                    null
                }

                // Example: a 503 with body {"message":"down"} gives a ServerError carrying the raw
                // body and "down". The 5xx check comes before the prefix test, so any message
                // stays a server error.
                when (statusCode) {
                    in 500..599 -> Result.failure(
                        NetworkServiceError.ServerError(
                            errorBody,
                            errorMessage
                        )
                    )
                    else ->
                        if (errorMessage == null) {
                            // Example: a 404 whose JSON body has no message field ends here with
                            // the parsed JSON kept. A 2xx response without a body also ends here.
                            Result.failure(NetworkServiceError.InvalidResponse(statusCode, errorBody, errorBodyJson, null))
                        } else if (!errorMessage.uppercase()
                                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                        ) {
                            // A message that does not start with ErrorMessage.UNAUTHORIZED's raw
                            // value, compared case-insensitively, yields InvalidResponse with the
                            // message. A matching prefix, for example on a 403, maps to
                            // Unauthorized instead.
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
     * DNS lookup failures and socket timeouts get specific connection errors. Any other throwable
     * is wrapped as a generic Failure.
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
