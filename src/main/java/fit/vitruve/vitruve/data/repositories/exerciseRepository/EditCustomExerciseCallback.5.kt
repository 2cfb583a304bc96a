/*
 * Turns the outcome of an edit-custom-exercise Retrofit call into a Result for the supplied
 * callback. onResponse handles HTTP replies: 2xx with a body succeeds, 401 and 408 map by status
 * alone, and other failures have their error body parsed as JSON so its "message" field can choose
 * between ServerError, Unauthorized, a specific UpdateExercisesError or CreateExerciseError, or a
 * generic InvalidResponse. onFailure handles transport errors, separating DNS failures and
 * timeouts from the rest.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.CreateExerciseError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditCustomExerciseCallback(
    val callback: (Result<ExerciseDto>) -> Unit
) : Callback<ExerciseDto> {
    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        val statusCode = response.raw().code
        // Retrofit's isSuccessful means a 2xx code, so any non-2xx reply has a null body here and
        // takes the error branch, as does a 2xx reply whose body() is null.
        val body: ExerciseDto? = if (!response.isSuccessful) null else response.body()

        when {
            ExerciseDto::class == Unit::class && statusCode in 200..299 -> {
                callback(Result.success(Unit as ExerciseDto))
            }
            // Example: a 204 with no body lands here and, since no message can be parsed, ends as
            // InvalidResponse with code 204.
            body == null || statusCode !in 200..299 -> {
                when (statusCode) {
                    // Checked on the status before any body parsing, so a 401 is Unauthorized
                    // whatever its error body says.
                    401 -> callback(Result.failure(AuthenticationError.Unauthorized))
                    // A 408 becomes a timeout with no cause, the same failure kind onFailure uses
                    // for socket timeouts.
                    408 -> callback(
                        Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                    )
                    else -> {
                        val errorRawString = response.errorBody()?.string()
                        var errorAsObject: JsonElement? = null
                        var message: String? = null
                        // A non-JSON body, JSON that is not an object, or a "message" that is not
                        // a primitive throws here; the exception is recorded in Crashlytics and
                        // both values fall back to null.
                        try {
                            errorAsObject = JsonParser.parseString(errorRawString)
                            message = errorAsObject?.asJsonObject?.get("message")?.asString
                        } catch (e: Throwable) {
                            // unexpected payload
                            Firebase.crashlytics.recordException(e)
                            // Reset both, since parsing may have set errorAsObject before reading
                            // message failed.
                            errorAsObject = null
                            message = null
                        }

                        when {
                            // Matched before the message, so a 5xx is a ServerError even if its
                            // message would match a known error.
                            statusCode in 500..599 -> {
                                callback(
                                    Result.failure(
                                        NetworkServiceError.ServerError(errorRawString, message)
                                    )
                                )
                            }
                            // Example: a 404 with an HTML body gives InvalidResponse(404, html,
                            // null, null).
                            message == null -> {
                                callback(
                                    Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            statusCode,
                                            errorRawString,
                                            errorAsObject,
                                            null
                                        )
                                    )
                                )
                            }
                            // Prefix match ignoring case on both sides, so a longer message
                            // beginning with the UNAUTHORIZED raw value is treated like a 401.
                            message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                callback(Result.failure(AuthenticationError.Unauthorized))
                            }
                            else -> {
                                // Exact match of the uppercased message against each raw value;
                                // any message not listed yields null.
                                val error: Throwable? = when(message.uppercase()) {
                                    ErrorMessage.NO_EXERCISE_DATA.rawValue -> UpdateExercisesError.NoExerciseData()
                                    ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> UpdateExercisesError.NotEnoughPermissions()
                                    ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> UpdateExercisesError.ExerciseNotFound()
                                    ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> CreateExerciseError.MaxCustomTagsForUser
                                    ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> CreateExerciseError.MaxFavoritesCount

                                    else -> {
                                        null
                                    }
                                }
                                // An unrecognised message is kept inside InvalidResponse rather
                                // than dropped.
                                if (error != null) {
                                    callback(Result.failure(error))
                                } else {
                                    callback(
                                        Result.failure(
                                            NetworkServiceError.InvalidResponse(
                                                statusCode,
                                                errorRawString,
                                                errorAsObject,
                                                message
                                            )
                                        )
                                    )
                                }
                            }

                        }
                    }
                }
            }

            else -> {

                // Reached only with a non-null body and a 2xx status, because the branch above
                // took every other case; that is why body is smart-cast here.
                callback(Result.success(body))
            }

        }
    }

    /**
     * Called by Retrofit when no HTTP response arrived; DNS failures and socket timeouts get their
     * own ConnectionFailure kinds carrying the cause, and anything else becomes Failure.
     */
    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        when (t) {
            is UnknownHostException ->
                callback(
                    Result.failure(NetworkServiceError.ConnectionError(
                        ConnectionFailure.CannotResolveHost(t)
                    ))
                )

            is SocketTimeoutException -> {
                callback(
                    Result.failure(NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(t)
                    ))
                )
            }

            else -> {
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
