/*
 * Maps an athlete exercises response to a Result with the same rules as AthleteExercisesCallback,
 * and passes it to the given lambda. A 2xx status with a body succeeds. For other statuses, or a
 * missing body, 401 and 408 map directly, and the rest depend on the "message" field of the JSON
 * error body. onFailure covers requests that never got an HTTP response and classifies the
 * exception as unresolved host, timeout or generic failure.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AthleteExercisesRetryCallback(val callback: (Result<List<ExerciseDto>>) -> Unit): Callback<List<ExerciseDto>> {
    override fun onResponse(call: Call<List<ExerciseDto>>, response: Response<List<ExerciseDto>>) {
        // The raw HTTP status code decides every branch, including success.
        val statusCode = response.raw().code
        callback(
            when {
                // Only taken when the expected body type is Unit
                Unit is List<*> && statusCode in 200..299 -> {
                    @Suppress("UNCHECKED_CAST")
                        Result.success(Unit as List<ExerciseDto>)
                }
                // A null body fails even when the status is 2xx, and such a status falls to the
                // else branch below with no error body to read.
                response.body() == null || statusCode !in 200..299 -> Result.failure(
                    when(statusCode) {
                        401 -> AuthenticationError.Unauthorized
                        408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                        else -> {
                            // The body text is read once and kept, because ServerError and
                            // InvalidResponse both carry it.
                            val serverError = response.errorBody()?.string()
                            // Parsing can fail on malformed JSON, on a top-level value that is not
                            // an object, or on a "message" that is not a string. All of these land
                            // in the catch.
                            val (errorDetails, statusMessage) = try {
                                val json = JsonParser.parseString(serverError)
                                Pair(json, json?.asJsonObject?.get("message")?.asString)
                            } catch (e: Throwable) {
                                // The parse failure is only recorded. With both values null, the
                                // status code alone decides the error.
                                Firebase.crashlytics.recordException(e)
                                Pair(null, null)
                            }
                            when {
                                // Server errors are classified before the message is looked at.
                                // For example, a 500 with a message still yields ServerError, not
                                // an exercise-specific error.
                                statusCode in 500..599 -> NetworkServiceError.ServerError(
                                    serverError,
                                    statusMessage
                                )
                                // Without a message, no further mapping is possible. From here on,
                                // statusMessage is smart-cast to non-null.
                                statusMessage == null -> NetworkServiceError.InvalidResponse(
                                    statusCode,
                                    serverError,
                                    errorDetails,
                                    null
                                )
                                // This is a case-insensitive prefix test, so a 403 whose message
                                // begins with the unauthorized text is treated like a 401.
                                statusMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                    AuthenticationError.Unauthorized
                                }
                                else -> {
                                    // The message is upper-cased before an exact match. Each
                                    // ErrorMessage rawValue is used unchanged, so it matches only
                                    // if it is stored in upper case.
                                    when(statusMessage.uppercase()) {
                                        ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> FetchExercisesError.NotEnoughPermissions()
                                        ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> FetchExercisesError.UserMustBeAthlete()
                                        ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> FetchExercisesError.ErrorCreatingExercise()
                                        else -> null
                                    }?.let {
                                        // The matched error is sent directly, and return exits
                                        // onResponse, so the enclosing callback call never runs
                                        // for this path.
                                        callback(Result.failure(it))
                                        return
                                    }
                                    // Messages outside the known set still fail, and the message
                                    // is kept for inspection.
                                    NetworkServiceError.InvalidResponse(
                                        statusCode,
                                        serverError,
                                        errorDetails,
                                        statusMessage
                                    )
                                }
                            }
                        }
                    }
                )
                else -> Result.success(response.body()!!)
            }
        )
    }

    /**
     * Without an HTTP response, the exception type selects the failure. A SocketTimeoutException
     * keeps itself as cause, unlike the status-408 timeout above.
     */
    override fun onFailure(call: Call<List<ExerciseDto>>, t: Throwable) {
        if(t is UnknownHostException) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                )
            )
        } else if(t is SocketTimeoutException) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                )
            )
        } else callback(Result.failure(NetworkServiceError.Failure(t)))
    }
}
