/*
 * Turns the outcome of an exercise-update HTTP request into one Result<ExerciseDto> for the
 * callback given at construction. onResponse maps status codes, and for errors the JSON "message"
 * field of the error body, to typed failures. onFailure maps transport exceptions to connection
 * failures. Each Retrofit callback ends in one call to the wrapped callback.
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
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExerciseUpdateCallback(private val callback: (Result<ExerciseDto>) -> Unit) : Callback<ExerciseDto> {
    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {

        val code = response.raw().code
        // isSuccessful means a 2xx code, so data is null for every error response and also for a
        // 2xx that has no body.
        val data: ExerciseDto? = if (response.isSuccessful) response.body() else null

        val result: Result<ExerciseDto> = run {
            // Responses typed as Unit carry no body and succeed on any 2xx code
            if (ExerciseDto::class == Unit::class && (code in 200..299)) {
                Result.success(Unit as ExerciseDto)
            } else {
                // A 2xx with no body also lands here; with no error body to parse, it falls
                // through to InvalidResponse with its status code.
                if (data == null || code !in 200..299) {
                    // 401 and 408 are decided by the code alone, without reading the error body.
                    when (code) {
                        401 -> {
                            Result.failure(AuthenticationError.Unauthorized)
                        }
                        408 -> {
                            Result.failure(
                                NetworkServiceError.ConnectionError(
                                    ConnectionFailure.Timeout(null)
                                )
                            )
                        }
                        else -> {
                            // The body stream can be read only once, so it becomes a string here,
                            // and that string is reused for parsing and for the returned errors.
                            val errorBody = response.errorBody()?.string()

                            var jsonElement: JsonElement? = null
                            var errorMessage: String? = null

                            // Any throw while parsing or reading "message" is caught, such as
                            // non-JSON text, JSON that is not an object, or a message that is not
                            // a primitive.
                            try {
                                jsonElement = JsonParser.parseString(errorBody)
                                errorMessage = jsonElement?.asJsonObject?.get("message")?.asString
                            } catch (e: Throwable) {
                                Firebase.crashlytics.recordException(e)
                                // Resetting matters when parsing worked but reading the message
                                // threw, so a non-object body reports no element.
                                jsonElement = null
                            }

                            // This is checked before any message matching, so a 503 with
                            // {"message":"x"} yields ServerError(rawValue = body, errorMessage =
                            // "x") even if "x" names a known error.
                            if (code in 500..599) {
                                Result.failure(
                                    NetworkServiceError.ServerError(
                                        rawValue = errorBody,
                                        errorMessage = errorMessage
                                    )
                                )
                            } else {
                                if (errorMessage == null) {
                                    Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            code,
                                            errorBody,
                                            jsonElement,
                                            null
                                        )
                                    )
                                } else {
                                    // Case-insensitive prefix test, so a message starting with the
                                    // UNAUTHORIZED raw value maps to Unauthorized even with more
                                    // text after it.
                                    if (errorMessage.uppercase()
                                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                                    ) {
                                        Result.failure(AuthenticationError.Unauthorized)
                                    } else {
                                        // Here the whole uppercased message must equal a raw value
                                        // exactly, and the raw values are compared as they are,
                                        // without uppercasing.
                                        val errorToReturn =
                                            when (errorMessage.uppercase()) {
                                                ErrorMessage.NO_EXERCISE_DATA.rawValue -> UpdateExercisesError.NoExerciseData()
                                                ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> UpdateExercisesError.NotEnoughPermissions()
                                                ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> UpdateExercisesError.ExerciseNotFound()
                                                ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> UpdateExercisesError.MaxFavouritesReached()
                                                else -> null
                                            }

                                        if (errorToReturn != null) {
                                            Result.failure(errorToReturn)
                                        } else {
                                            Result.failure(
                                                NetworkServiceError.InvalidResponse(
                                                    code,
                                                    errorBody,
                                                    jsonElement,
                                                    errorMessage
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Result.success(data)
                }
            }
        }

        callback(result)
    }

    /**
     * Reached only when no HTTP response arrived. Host lookup failures and socket timeouts keep
     * the exception as their cause, and any other throwable is wrapped in Failure.
     */
    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        if (t is UnknownHostException) {
            val error =
                NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(cause = t))
            callback(Result.failure(error))
        } else if (t is SocketTimeoutException) {
            val error =
                NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(cause = t))
            callback(Result.failure(error))
        } else {
            callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
