/*
 * Turns the Retrofit response for the athlete exercises request into a Kotlin Result and passes it
 * to the supplied lambda. onResponse treats a 2xx status with a body as success. Any other status,
 * or a missing body, is mapped to an error. 401 and 408 are mapped straight from the status.
 * Otherwise the error body is parsed as JSON, and its "message" field picks a server,
 * authentication, exercise-specific or invalid-response error. onFailure handles calls that
 * produced no HTTP response and maps the transport exception to a connection error.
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

class AthleteExercisesCallback(val callback: (Result<List<ExerciseDto>>) -> Unit): Callback<List<ExerciseDto>> {
    override fun onResponse(call: Call<List<ExerciseDto>>, response: Response<List<ExerciseDto>>) {
        // The code from the underlying HTTP response drives every branch below, including the 2xx
        // check.
        val statusCode = response.raw().code
        callback(
            when {
                // Only taken when the expected body type is Unit
                Unit is List<*> && statusCode in 200..299 -> {
                    @Suppress("UNCHECKED_CAST")
                    Result.success(Unit as List<ExerciseDto>)
                }
                // A 2xx response with a null body also lands here. For example, a 204 with no body
                // reaches the else branch, finds no message and becomes InvalidResponse(204, ...).
                response.body() == null || statusCode !in 200..299 -> Result.failure(
                    when(statusCode) {
                        401 -> AuthenticationError.Unauthorized
                        408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                        else -> {
                            // The error body is read into a string once and then reused for both
                            // the JSON parse and the error objects, so the raw text survives even
                            // when parsing fails.
                            val serverError = response.errorBody()?.string()
                            // Besides invalid JSON, a non-object document such as an array, or a
                            // non-string "message", throws inside this block and is caught.
                            val (errorDetails, statusMessage) = try {
                                val json = JsonParser.parseString(serverError)
                                Pair(json, json?.asJsonObject?.get("message")?.asString)
                            } catch (e: Throwable) {
                                // After a parse failure, both values become null, so the
                                // classification below falls back to the status code alone.
                                Firebase.crashlytics.recordException(e)
                                Pair(null, null)
                            }
                            when {
                                // 5xx is tested before the message, so a 503 with {"message":"x"}
                                // still becomes ServerError(body, "x").
                                statusCode in 500..599 -> NetworkServiceError.ServerError(
                                    serverError,
                                    statusMessage
                                )
                                // Past this branch, statusMessage is known to be non-null.
                                statusMessage == null -> NetworkServiceError.InvalidResponse(
                                    statusCode,
                                    serverError,
                                    errorDetails,
                                    null
                                )
                                // The prefix match ignores case, so a message that starts with the
                                // unauthorized text and adds detail still maps to Unauthorized,
                                // whatever the status code.
                                statusMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                    AuthenticationError.Unauthorized
                                }
                                else -> {
                                    // Only the message is upper-cased. The constants are compared
                                    // as stored, so a match needs their rawValue to be upper case.
                                    when(statusMessage.uppercase()) {
                                        ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> FetchExercisesError.NotEnoughPermissions()
                                        ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> FetchExercisesError.UserMustBeAthlete()
                                        ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> FetchExercisesError.ErrorCreatingExercise()
                                        else -> null
                                    }?.let {
                                        // A recognised exercise error is delivered here, and
                                        // return leaves onResponse so the outer callback call is
                                        // skipped and the lambda is not invoked a second time.
                                        callback(Result.failure(it))
                                        return
                                    }
                                    // An unrecognised message is kept in the error along with the
                                    // status code, raw body and parsed JSON.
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
     * Only the two listed exception types get specific connection failures, and they carry the
     * exception as cause. Every other throwable is wrapped in Failure. A 408 in onResponse uses
     * Timeout(null) because no exception exists there.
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
