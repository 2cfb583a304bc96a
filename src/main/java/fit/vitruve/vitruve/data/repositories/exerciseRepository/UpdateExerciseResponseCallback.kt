/*
 * Turns the Retrofit outcome of an exercise update into one Result<ExerciseDto> for callback. It
 * follows the same classification as ExerciseUpdateCallback but passes the error fields by
 * position. The file also holds the private status-range and success helpers that the
 * classification relies on. Replies are sorted by status code first, and then by the message of
 * the JSON error body. Transport exceptions are sorted by their type.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class UpdateExerciseResponseCallback(
    private val callback: (Result<ExerciseDto>) -> Unit
): Callback<ExerciseDto> {

    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        val statusCode = response.raw().code
        // For a 204 reply Retrofit gives a null body, so that case skips the success branch below
        // and is treated as an error.
        val body = if (response.isSuccessful) response.body() else null

        // This branch applies only if ExerciseDto is the same class as Unit. Then a 2xx reply
        // succeeds without a body by casting Unit.
        if (ExerciseDto::class.java == Unit.javaClass && statusCode.isSuccess()) {
            callback(Result.success(Unit as ExerciseDto))
        } else if (body != null && statusCode.isSuccess()) {
            callback(body.asSuccess())
        } else {
            when (statusCode) {
                // A 401 or a 408 is decided by its status alone, before the error body is read.
                401 -> callback(AuthenticationError.Unauthorized.asFailure())
                408 -> callback(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)).asFailure())
                else -> {
                    // string() consumes the body stream, so the result is kept and reused for
                    // every error built below.
                    val errorBody = response.errorBody()?.string()

                    var json: JsonElement? = null
                    var failure: String? = null

                    // A null body, a body that is not a JSON object, or a message that is not a
                    // string makes this block throw. The exception is recorded to Crashlytics and
                    // failure stays null.
                    try {
                        json = JsonParser.parseString(errorBody)
                        failure = json?.asJsonObject?.get("message")?.asString
                    } catch (error: Throwable) {
                        Firebase.crashlytics.recordException(error)
                        // Clearing json here ensures responseJson is only set when the message
                        // lookup did not throw.
                        json = null
                    }

                    // Any status from 500 to 599 is reported as ServerError whatever its message,
                    // so for example a 503 is never classified as an exercise error.
                    if (statusCode.isServerError()) {
                        callback(NetworkServiceError.ServerError(
                            errorBody,
                            failure
                        ).asFailure())
                    } else if (failure == null) {
                        // The arguments, in order, are the status code, the raw body, the parsed
                        // JSON and a null message, because no message was found.
                        callback(NetworkServiceError.InvalidResponse(
                            statusCode,
                            errorBody,
                            json,
                            null
                        ).asFailure())
                    } else {
                        // The unauthorized check matches a prefix with both sides uppercased. The
                        // remaining checks need the raw value to equal the uppercased message
                        // exactly.
                        val upperFailure = failure.uppercase()
                        val error = when {
                            upperFailure.startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                            -> AuthenticationError.Unauthorized
                            upperFailure == ErrorMessage.NO_EXERCISE_DATA.rawValue
                            -> UpdateExercisesError.NoExerciseData()
                            upperFailure == ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue
                            -> UpdateExercisesError.NotEnoughPermissions()

                            upperFailure == ErrorMessage.EXERCISE_NOT_FOUND.rawValue
                            -> UpdateExercisesError.ExerciseNotFound()
                            upperFailure == ErrorMessage.MAX_FAVOURITES_REACHED.rawValue
                            -> UpdateExercisesError.MaxFavouritesReached()
                            else -> null
                        }

                        if (error != null) {
                            callback(error.asFailure())
                        } else {
                            // An unrecognised message is still reported, carried in the last
                            // argument so a caller can see the server's wording.
                            callback(NetworkServiceError.InvalidResponse(
                                statusCode,
                                errorBody,
                                json,
                                failure
                            ).asFailure())
                        }
                    }
                }
            }
        }
    }

    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        // This handles failures where no HTTP reply arrived. An unresolvable host and a socket
        // timeout get specific connection errors, and everything else becomes Failure.
        when (t) {
            is UnknownHostException -> {
                callback(NetworkServiceError.ConnectionError(
                    ConnectionFailure.CannotResolveHost(t)
                ).asFailure())
            }
            is SocketTimeoutException -> {
                callback(NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(t)
                ).asFailure())
            }
            else -> {
                callback(NetworkServiceError.Failure(t).asFailure())
            }
        }
    }

}

/**
 * The range is inclusive, so 200 and 299 succeed while 199 and 300 do not.
 */
private fun Int.isSuccess() = this in 200..299

/**
 * This covers the 5xx range; for example 500 and 599 return true, and 600 returns false.
 */
private fun Int.isServerError() = this in 500..599

/**
 * This wraps any receiver in a successful Result, including a null value when T is nullable.
 */
private fun <T> T.asSuccess(): Result<T> = Result.success(this)
