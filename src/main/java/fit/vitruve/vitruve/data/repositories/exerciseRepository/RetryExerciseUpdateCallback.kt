/*
 * Maps the response or transport failure of a re-sent exercise-update request into one
 * Result<ExerciseDto> for the wrapped callback; NetworkCheckHandler enqueues calls with it. Its
 * rules match ExerciseUpdateCallback: 401 and 408 by code, 5xx as ServerError, then the error
 * body's JSON "message" checked against known messages. Early returns from the run block replace
 * the nested branches.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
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

class RetryExerciseUpdateCallback(private val callback: (Result<ExerciseDto>) -> Unit) : Callback<ExerciseDto> {
    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        val code = response.raw().code
        // isSuccessful means a 2xx code, so data stays null for every error response and for a 2xx
        // with no body.
        val data: ExerciseDto? = if (response.isSuccessful) response.body() else null

        val result: Result<ExerciseDto> = run {
            // Responses typed as Unit carry no body and succeed on any 2xx code
            if (ExerciseDto::class == Unit::class && code in 200..299) {
                return@run Result.success(Unit as ExerciseDto)
            }

            // Every branch below returns from run, so the final success line is reached only with
            // a non-null body and a 2xx code.
            if (data == null || code !in 200..299) {
                return@run when (code) {
                    401 -> Result.failure(
                        AuthenticationError.Unauthorized
                    )

                    408 -> Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(null)
                        )
                    )

                    else -> {
                        // Read once into a string, since the body stream cannot be read again, and
                        // reused for parsing and for the error values.
                        val errorBody = response.errorBody()?.string()
                        // Both parts come back null together when anything throws, so a body that
                        // parses but is not a JSON object loses its element too.
                        val (jsonElement, errorMessage) = try {
                            val element = JsonParser.parseString(errorBody)
                            element to element?.asJsonObject?.get("message")?.asString
                        } catch (e: Throwable) {
                            Firebase.crashlytics.recordException(e)
                            null to null
                        }

                        when {
                            // Listed first, so a 5xx is a ServerError whatever its message says;
                            // for example, 502 with {"message":"y"} gives ServerError(body, "y").
                            code in 500..599 -> Result.failure(
                                NetworkServiceError.ServerError(errorBody, errorMessage)
                            )

                            // Covers non-JSON bodies too: a 404 with plain text gives
                            // InvalidResponse(404, text, null, null).
                            errorMessage == null -> Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    code,
                                    errorBody,
                                    jsonElement,
                                    null
                                )
                            )

                            // Case-insensitive prefix test, checked before the exact matches, so
                            // any message that starts with the UNAUTHORIZED raw value becomes
                            // Unauthorized.
                            errorMessage.uppercase().startsWith(
                                ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                            ) -> Result.failure(AuthenticationError.Unauthorized)

                            else -> {
                                // Only an exact match of the whole uppercased message selects one
                                // of these; the raw values are compared as they are.
                                val errorToReturn: Throwable? =
                                    when (errorMessage.uppercase()) {
                                        ErrorMessage.NO_EXERCISE_DATA.rawValue ->
                                            UpdateExercisesError.NoExerciseData()

                                        ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue ->
                                            UpdateExercisesError.NotEnoughPermissions()

                                        ErrorMessage.EXERCISE_NOT_FOUND.rawValue ->
                                            UpdateExercisesError.ExerciseNotFound()

                                        ErrorMessage.MAX_FAVOURITES_REACHED.rawValue ->
                                            UpdateExercisesError.MaxFavouritesReached()

                                        else -> null
                                    }

                                if (errorToReturn != null) {
                                    Result.failure(errorToReturn)
                                } else {
                                    // Default case for an unhandled
                                    // error message
                                    Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            code, errorBody, jsonElement, errorMessage
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            }
            Result.success(data)
        }

        callback(result)
    }

    /**
     * Reached only when no HTTP response arrived. Host lookup failures and socket timeouts keep
     * their exception as cause, and any other throwable is wrapped in Failure.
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
