/*
 * Turns the outcome of a delete-trainings request into a Result<Unit> and passes it to the stored
 * callback. onResponse decides by HTTP status first and then, for other errors, by the "message"
 * field of the JSON error body. onFailure maps transport exceptions. Every branch ends in exactly
 * one callback call.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.DeleteTrainingsError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeleteTrainingsResponseCallback(
    private val callback: (Result<Unit>) -> Unit
) : Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val statusCode = response.raw().code
        val body = if (response.isSuccessful) response.body() else null
        val result: Result<Unit> = if (Unit::class == Unit::class && statusCode in 200..299) {
            // A Unit response carries no body, so a 2xx status code alone means success.
            Result.success(Unit)
        } else if (body != null && statusCode in 200..299) {
            Result.success(body)
        } else when (statusCode) {
            // 401 and 408 are decided by status alone, before the error body is read or parsed.
            401 -> Result.failure(AuthenticationError.Unauthorized)
            408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
            else -> run {
                // OkHttp's string() consumes the body, so it is read once here and the same text
                // is reused in every error built below.
                val errorBody = response.errorBody()?.string()

                var json: JsonElement? = null
                var jsonMessage: String? = null
                // Parse errors, and asJsonObject on a non-object body, are caught and sent to
                // Crashlytics. Both values are then reset. For example, the body "[1]" parses to
                // an array, then asJsonObject throws, and json goes back to null instead of
                // keeping the array.
                runCatching {
                    json = JsonParser.parseString(errorBody)
                    jsonMessage = json?.asJsonObject?.get("message")?.asString
                }.onFailure {
                    Firebase.crashlytics.recordException(it)
                    json = null
                    jsonMessage = null
                }

                // Any 5xx becomes ServerError whatever the message, e.g. 503 with
                // {"message":"down"} gives ServerError(body, "down"). Outside 5xx, a missing
                // message makes the let yield null, so the elvis gives, e.g. for a plain-text 404,
                // InvalidResponse(404, body, null, null).
                if (statusCode in 500..599) {
                    Result.failure(NetworkServiceError.ServerError(errorBody, jsonMessage))
                } else jsonMessage?.let {
                    // The match ignores case and only checks the prefix, so a message starting
                    // with the UNAUTHORIZED raw value maps to Unauthorized even under a status
                    // like 403.
                    if (it.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                        return@let Result.failure(AuthenticationError.Unauthorized)
                    } else {
                        // The uppercased message is compared with raw values. A hit leaves the
                        // whole run block through return@run with that specific error.
                        val deleteTrainingsError = when (it.uppercase()) {
                            ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> DeleteTrainingsError.MissingMandatoryFields
                            else -> null
                        }
                        deleteTrainingsError?.let { error ->
                            return@run Result.failure(error)
                        }
                        // A message that matches nothing is still kept, together with the parsed
                        // JSON, inside InvalidResponse.
                        return@let Result.failure(
                            NetworkServiceError.InvalidResponse(
                                statusCode,
                                errorBody,
                                json,
                                jsonMessage
                            )
                        )
                    }
                } ?: Result.failure(
                    NetworkServiceError.InvalidResponse(
                        statusCode,
                        errorBody,
                        json,
                        null
                    )
                )
            }
        }

        callback(result)
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        // Unresolvable hosts and socket timeouts become ConnectionError with the exception
        // attached; any other throwable is wrapped as a generic Failure.
        val result: Result<Unit> = when (t) {
            is UnknownHostException ->
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t)))

            is SocketTimeoutException ->
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))

            else ->
                Result.failure(NetworkServiceError.Failure(t))
        }

        callback(result)
    }
}
