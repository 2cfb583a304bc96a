/*
 * Turns the Retrofit outcome of a personal record request into a Result for the callback. A
 * response is classified by status code: 2xx with a body succeeds, and 401 and 408 map to fixed
 * errors. Other codes have their error body parsed as JSON for a "message" field, which then
 * chooses among server, authentication and invalid-response errors. Transport failures are mapped
 * by exception type.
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

class UserPersonalRecordResponseCallback(
    private val callback: (Result<UserPersonalRecordValue>) -> Unit
) : Callback<UserPersonalRecordValue> {

    override fun onResponse(
        call: Call<UserPersonalRecordValue>,
        response: Response<UserPersonalRecordValue>
    ) {
        val statusCode = response.raw().code
        // The body is read only for successful responses; a 2xx with no body, such as 204, misses
        // the success branches below.
        val responseData = if (response.isSuccessful) response.body() else null

        val message: Any = when {
            UserPersonalRecordValue::class == Unit::class && statusCode in 200..299 -> Unit as UserPersonalRecordValue
            responseData != null && statusCode in 200..299 -> responseData
            statusCode == 401 -> AuthenticationError.Unauthorized
            statusCode == 408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
            else -> {
                // A 204 lands here with no error body, so parsing fails, the message stays null
                // and the result is InvalidResponse with code 204.
                val errorBody = response.errorBody()?.string()
                var json: JsonElement? = null
                // For a 404 with body {"error":"x"}, parsing succeeds but "message" is absent, so
                // errorMessage is null and json keeps the parsed object.
                val errorMessage = try {
                    json = JsonParser.parseString(errorBody)
                    json?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    // Parse failures are recorded, and json is reset so no partial value reaches
                    // the error.
                    Firebase.crashlytics.recordException(e)
                    json = null
                    null
                }

                when {
                    // Any 5xx becomes ServerError whether or not a message was found.
                    statusCode in 500..599 -> NetworkServiceError.ServerError(errorBody, errorMessage)
                    errorMessage == null -> NetworkServiceError.InvalidResponse(statusCode, errorBody, json, null)
                    // A message starting with the unauthorized marker is treated as an auth failure
                    errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> AuthenticationError.Unauthorized
                    else -> NetworkServiceError.InvalidResponse(statusCode, errorBody, json, errorMessage)
                }
            }
        }

        // Only a UserPersonalRecordValue counts as success; every other outcome is cast to
        // Throwable and reported as a failure.
        when (message) {
            is UserPersonalRecordValue -> callback(Result.success(message))
            else -> callback(Result.failure(message as Throwable))
        }
    }

    override fun onFailure(call: Call<UserPersonalRecordValue>, t: Throwable) {
        // Host resolution errors and socket timeouts get specific connection errors; any other
        // throwable is wrapped in a generic Failure.
        when (t) {
            is UnknownHostException -> callback(Result.failure(
                NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
            ))
            is SocketTimeoutException -> callback(Result.failure(
                NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
            ))
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
