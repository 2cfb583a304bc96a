/*
 * Maps the HTTP outcome of a delete-trainings call to a Result<Unit> for the stored callback.
 * Status codes are checked first. Remaining errors are classified from the JSON "message" in the
 * error body, and transport exceptions are classified in onFailure. Each path calls the callback
 * once.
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

class DeleteTrainingsRetryCallback(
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
            // Both 401 and 408 are settled without touching the error body.
            401 -> Result.failure(AuthenticationError.Unauthorized)
            408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
            else -> run {
                // The OkHttp body can be consumed only once, so its text is captured here and
                // shared by every error built below.
                val errorBody = response.errorBody()?.string()

                var json: JsonElement? = null
                var jsonMessage: String? = null
                // A failure anywhere in parsing, including a valid JSON that is not an object, is
                // recorded in Crashlytics. It leaves json and jsonMessage null, so the fallback
                // InvalidResponse below is built with no JSON.
                runCatching {
                    json = JsonParser.parseString(errorBody)
                    jsonMessage = json?.asJsonObject?.get("message")?.asString
                }.onFailure {
                    Firebase.crashlytics.recordException(it)
                    json = null
                    jsonMessage = null
                }

                // 5xx always yields ServerError carrying the raw body and any message. For other
                // codes, no message makes the elvis produce InvalidResponse(status, body, json,
                // null), e.g. a 400 with an empty JSON object.
                if (statusCode in 500..599) {
                    Result.failure(NetworkServiceError.ServerError(errorBody, jsonMessage))
                } else jsonMessage?.let {
                    // The prefix test ignores case, so "unauthorized: token expired" under a 400
                    // still becomes Unauthorized.
                    if (it.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                        return@let Result.failure(AuthenticationError.Unauthorized)
                    } else {
                        // Only a recognised message gives a typed DeleteTrainingsError. return@run
                        // skips the InvalidResponse fallbacks.
                        val deleteTrainingsError = when (it.uppercase()) {
                            ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> DeleteTrainingsError.MissingMandatoryFields
                            else -> null
                        }
                        deleteTrainingsError?.let { error ->
                            return@run Result.failure(error)
                        }
                        // An unrecognised message is passed on with status, body and parsed JSON
                        // for the caller to inspect.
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
        // DNS failures and timeouts are sorted into ConnectionError variants; every other
        // throwable becomes Failure.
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
