/*
 * Turns a Retrofit reply for a personal-record request into one Result for the caller's callback.
 * onResponse maps a 2xx reply with a body to success and every other reply to a typed error. It
 * checks the status code first and reads the error body's JSON "message" field only when the code
 * alone doesn't decide. onFailure maps transport exceptions to connection or generic failures.
 * Each path invokes the callback exactly once.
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

class PersonalRecordResponseCallback(
    private val callback: (Result<UserPersonalRecordValue>) -> Unit
) : Callback<UserPersonalRecordValue> {

    override fun onResponse(
        call: Call<UserPersonalRecordValue>,
        response: Response<UserPersonalRecordValue>
    ) {
        val statusCode = response.raw().code
        // This is null both for non-2xx replies and for 2xx replies without a body, so the check
        // below treats both as errors.
        val successPayload = response.takeIf { it.isSuccessful }?.body()

        // Handles response without response body
        if (UserPersonalRecordValue::class == Unit::class && statusCode in 200..299)
            return callback(Result.success(Unit as UserPersonalRecordValue))

        // Handles not successful responses and responses without payload
        if (successPayload == null || statusCode !in 200..299) {
            // The status decides first. 401 and 408 map directly without reading the body, so a
            // 401 whose body names some other error is still reported as Unauthorized.
            val error = when (statusCode) {
                401 -> AuthenticationError.Unauthorized
                408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                else -> {
                    // Retrofit fills errorBody only for unsuccessful replies. A 2xx reply without
                    // a payload therefore ends up here with no readable message and yields
                    // InvalidResponse.
                    val errorResponse = response.errorBody()?.string()
                    var errorJson: JsonElement? = null
                    val errorMessage = try {
                        errorJson = JsonParser.parseString(errorResponse)
                        errorJson?.asJsonObject?.get("message")?.asString
                    } catch(e: Throwable) {
                        Firebase.crashlytics.recordException(e)
                        errorJson = null
                        null
                    }

                    when {
                        // A 5xx code wins over message handling. For example, 503 with
                        // {"message":"down"} becomes ServerError carrying the raw body and "down".
                        statusCode in 500..599 -> NetworkServiceError.ServerError(
                            errorResponse,
                            errorMessage
                        )
                        // This branch covers 4xx and other codes without a readable message. With
                        // a message, for example 404 and {"message":"Not found"}, the last branch
                        // gives InvalidResponse(404, body, json, "Not found").
                        errorMessage == null -> NetworkServiceError.InvalidResponse(
                            statusCode,
                            errorResponse,
                            errorJson,
                            null
                        )
                        // This is a case-insensitive prefix match, so a 403 whose message begins
                        // with the UNAUTHORIZED text is reported as an authentication error
                        // instead of InvalidResponse.
                        errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                            AuthenticationError.Unauthorized
                        else -> NetworkServiceError.InvalidResponse(
                            statusCode,
                            errorResponse,
                            errorJson,
                            errorMessage
                        )
                    }
                }
            }

            return callback(Result.failure(error))
        }

        callback(Result.success(successPayload))
    }

    /**
     * Runs when no HTTP reply arrived. DNS failures and socket timeouts become ConnectionError
     * subtypes that keep the cause; anything else becomes a generic Failure.
     */
    override fun onFailure(call: Call<UserPersonalRecordValue>, t: Throwable) {
        val error = when (t) {
            is UnknownHostException -> NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
            is SocketTimeoutException -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
            else -> NetworkServiceError.Failure(t)
        }
        callback(Result.failure(error))
    }
}
