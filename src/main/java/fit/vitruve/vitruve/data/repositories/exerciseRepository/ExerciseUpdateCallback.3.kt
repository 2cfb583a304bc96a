/*
 * Turns the Retrofit outcome of an exercise request into one Result<ExerciseDto> passed to
 * callback. onResponse handles HTTP replies: a 2xx reply with a body succeeds, 401 and 408 map
 * straight to errors, and other codes are sorted by the message field of the JSON error body.
 * onFailure sorts transport exceptions by their type. Every path through either method calls
 * callback exactly once.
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

class ExerciseUpdateCallback(
    private val callback: (Result<ExerciseDto>) -> Unit
): Callback<ExerciseDto> {

    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        val statusCode = response.raw().code
        // The body is only read for a successful reply. A 2xx reply with no body, such as a 204,
        // leaves it null and falls through to the error handling below.
        val body = if (response.isSuccessful) response.body() else null

        // This branch is taken only when ExerciseDto is the same class as Unit. In that case any
        // 2xx counts as success even without a body, by casting Unit.
        if (ExerciseDto::class.java == Unit.javaClass && statusCode.isSuccess()) {
            callback(Result.success(Unit as ExerciseDto))
        } else if (body != null && statusCode.isSuccess()) {
            callback(body.asSuccess())
        } else {
            when (statusCode) {
                // A 401 is reported as Unauthorized without reading the error body at all.
                401 -> callback(AuthenticationError.Unauthorized.asFailure())
                // A 408 comes from the server, so it is reported as a Timeout with no underlying
                // exception, unlike the socket timeout handled in onFailure.
                408 -> callback(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)).asFailure())
                else -> {
                    // The error body may be null, and string() consumes it, so it is read only
                    // once and kept here.
                    val errorBody = response.errorBody()?.string()

                    var json: JsonElement? = null
                    var failure: String? = null

                    // This catches any exception from parsing the body, from a body that is not a
                    // JSON object, or from reading message; failure then stays null.
                    try {
                        json = JsonParser.parseString(errorBody)
                        failure = json?.asJsonObject?.get("message")?.asString
                    } catch (error: Throwable) {
                        Firebase.crashlytics.recordException(error)
                        // Resetting json means a body that parsed but gave no message is not
                        // passed on as responseJson.
                        json = null
                    }

                    // Every 5xx becomes ServerError whatever its message, so none of the specific
                    // error messages below is matched for a server error.
                    if (statusCode.isServerError()) {
                        callback(NetworkServiceError.ServerError(
                            response = errorBody,
                            failure = failure
                        ).asFailure())
                    } else if (failure == null) {
                        // A non-5xx error with no readable message, such as a 400 with a
                        // plain-text body, keeps the raw body and any parsed JSON for inspection.
                        callback(NetworkServiceError.InvalidResponse(
                            responseCode = statusCode,
                            response = errorBody,
                            responseJson = json,
                            gqlFailure = null
                        ).asFailure())
                    } else {
                        // Only the Unauthorized check uppercases both sides, so it is a
                        // case-insensitive prefix match. The later checks compare the uppercased
                        // message with each raw value exactly, so they match only when that raw
                        // value is itself upper case. The checks run top to bottom, and the first
                        // one that matches wins.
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
                            // The message was readable but matched no known error, so it is passed
                            // along as gqlFailure together with the status code and the raw body.
                            callback(NetworkServiceError.InvalidResponse(
                                responseCode = statusCode,
                                response = errorBody,
                                responseJson = json,
                                gqlFailure = failure
                            ).asFailure())
                        }
                    }
                }
            }
        }
    }

    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        // UnknownHostException and SocketTimeoutException are unrelated types, so the order of
        // these branches does not change which error is chosen. Any other throwable is wrapped as
        // a generic Failure.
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
