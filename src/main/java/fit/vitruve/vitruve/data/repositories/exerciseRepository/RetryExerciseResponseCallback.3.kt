/*
 * Turns the Retrofit outcome of an exercise call into a Result for one callback. onResponse
 * classifies by status code and, for error statuses, by the JSON error body's "message" field.
 * onFailure maps transport exceptions to connection errors. Each of the two methods ends by
 * invoking callback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RetryExerciseResponseCallback (
    private val callback: (Result<ExerciseDto>) -> Unit
) : Callback<ExerciseDto> {

    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        // The body is read only for successful responses, so a 2xx with an empty body leaves it
        // null.
        val body = if(response.isSuccessful)response.body() else null
        val statusCode = response.raw().code
        if (ExerciseDto::class == Unit::class && statusCode in 200..299) {
            @Suppress("UNCHECKED_CAST")
            callback(Result.success(Unit as ExerciseDto))
            return
        }

        // Order matters: 401 and 408 are decided by status alone, before any error body is read.
        val result: Result<ExerciseDto> = when {
            // A 2xx with a null body falls through to the else branch. For example, 204 gives a
            // null error body, so parsing fails and the result is InvalidResponse(204, null, null,
            // null).
            body != null && statusCode in 200..299 -> {

                Result.success(body)
            }

            statusCode == 401 -> Result.failure(AuthenticationError.Unauthorized)
            statusCode == 408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
            else -> {
                val errorString = response.errorBody()?.string()
                // Missing, non-JSON or non-object error text, or a non-primitive message, ends in
                // the catch, and both values of the pair become null.
                val (jsonElement, messageStr) = try {
                    val json = JsonParser.parseString(errorString).asJsonObject
                    val messageProperty = json["message"]

                    Pair(json, messageProperty?.asString)
                } catch (t: Throwable) {
                    Firebase.crashlytics.recordException(t)
                    Pair(null, null)
                }

                when {
                    // This is checked before the message, so any 5xx becomes a ServerError even
                    // when the message is null. For example, 503 with {"message":"down"} gives
                    // ServerError(raw text, "down").
                    statusCode in 500..599 -> Result.failure(NetworkServiceError.ServerError(errorString, messageStr))
                    messageStr == null -> Result.failure(NetworkServiceError.InvalidResponse(statusCode, errorString, jsonElement, null))
                    // Case-insensitive prefix match; Locale.ROOT keeps the case mapping
                    // independent of the device language.
                    messageStr.uppercase(Locale.ROOT).startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)) -> Result.failure(AuthenticationError.Unauthorized)
                    else -> Result.failure(NetworkServiceError.InvalidResponse(statusCode, errorString, jsonElement, messageStr))
                }
            }
        }

        callback(result)
    }

    /**
     * Only these two exception types get dedicated connection errors; every other throwable is
     * wrapped as Failure.
     */
    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {

        when (t) {
            is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(cause = t))))
            is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(cause = t))))
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }

}
