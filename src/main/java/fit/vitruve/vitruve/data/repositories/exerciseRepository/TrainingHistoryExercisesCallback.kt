/*
 * Converts a Retrofit response or transport failure for the training-history exercise list into a
 * Result for the stored callback. Success requires both a 2xx status and a non-null body. Failures
 * are sorted by status code first (401, 408, 5xx), then by the "message" text in the JSON error
 * body. Transport exceptions become ConnectionError or Failure. Every path ends with one callback
 * call.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import kotlin.reflect.KClass

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TrainingHistoryExercisesCallback(
    private val callback: (Result<List<ExerciseDto>>) -> Unit
) : Callback<List<ExerciseDto>> {
    override fun onResponse(call: Call<List<ExerciseDto>>, response: Response<List<ExerciseDto>>) {
        val code = response.raw().code
        // Error responses carry no body() here; their content is read from errorBody() further
        // down.
        val body = if (response.isSuccessful) response.body() else null

        // Unit-typed responses succeed without a body
        if (List::class as KClass<*> == Unit::class && code in 200..299) {
            @Suppress("UNCHECKED_CAST")
            callback(Result.success(Unit as List<ExerciseDto>))
            return
        }

        // This covers both non-2xx codes and a 2xx response that arrived without a body.
        if (body == null || code !in 200..299) {
            val result: Result<List<ExerciseDto>> = when (code) {
                // A 401 is reported directly, without reading the error body.
                401 -> Result.failure(AuthenticationError.Unauthorized)
                408 -> Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(null)
                    )
                )
                else -> {
                    // The error stream can be read only once, so its text is kept and shared by
                    // parsing and the error values.
                    val errorBody = response.errorBody()?.string()
                    var json: JsonElement?
                    var message: String?
                    try {
                        json = JsonParser.parseString(errorBody)
                        message = json?.asJsonObject?.get("message")?.asString
                    } catch (t: Throwable) {
                        // Unparseable or non-object JSON is logged and treated as if no message
                        // were present.
                        Firebase.crashlytics.recordException(t)
                        json = null
                        message = null
                    }

                    when {
                        // Any 5xx becomes ServerError whatever its message says, and the parsed
                        // message is kept alongside the raw text.
                        code in 500..599 -> Result.failure(NetworkServiceError.ServerError(errorBody, message))
                        message == null -> Result.failure(
                            NetworkServiceError.InvalidResponse(code, errorBody, json, null)
                        )
                        // Upper-casing both sides makes the prefix test case-insensitive; for
                        // example, a message that starts with the UNAUTHORIZED text in lower case
                        // still maps to Unauthorized.
                        message.uppercase(Locale.ROOT)
                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)) ->
                            Result.failure(AuthenticationError.Unauthorized)
                        else -> {
                            // Exact comparison: only the message is upper-cased, so the rawValue
                            // constants must already be upper case to match.
                            val error: Throwable? = when (message.uppercase(Locale.ROOT)) {
                                ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> FetchExercisesError.NotEnoughPermissions()
                                ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> FetchExercisesError.UserMustBeAthlete()
                                ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> FetchExercisesError.ErrorCreatingExercise()
                                else -> null
                            }
                            // An unknown message yields InvalidResponse with the status, body,
                            // JSON and message text.
                            Result.failure(
                                error ?: NetworkServiceError.InvalidResponse(code, errorBody, json, message)
                            )
                        }
                    }
                }
            }
            callback(result)
            return
        }

        // Only 2xx responses with a non-null body reach this success path.
        callback(Result.success(body))
    }

    /**
     * Called when no HTTP response was received; DNS failures and timeouts get their own
     * ConnectionFailure kinds.
     */
    override fun onFailure(call: Call<List<ExerciseDto>>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                val error = NetworkServiceError.ConnectionError(
                    ConnectionFailure.CannotResolveHost(t)
                )
                callback(Result.failure(error))
            }
            is SocketTimeoutException -> {
                val error = NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(t)
                )
                callback(Result.failure(error))
            }
            else -> {
                // Every other transport exception is wrapped as-is in NetworkServiceError.Failure.
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
