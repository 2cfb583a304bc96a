/*
 * Turns the outcome of a Retrofit call returning ExerciseDto into a Result handed to the supplied
 * callback. onResponse reads the HTTP code from the raw response and keeps the body only on 2xx.
 * It maps 401 and 408 directly. For any other case it reads the error body, tries to pull a
 * "message" field out of it as JSON, and picks a typed error from the code and that message.
 * onFailure handles transport exceptions, separating host lookup failures and timeouts from any
 * other throwable. Each branch ends in a single callback call.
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

class EditNoCustomExerciseCallback(
    private val callback: (Result<ExerciseDto>) -> Unit
) : Callback<ExerciseDto> {

    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        val responseCode = response.raw().code
        // The body is read only for successful responses; for an error response this is null, and
        // the error body is decoded further down instead.
        val responseBody = if (response.isSuccessful) {
            response.body()
        } else {
            null
        }

        when {
            ExerciseDto::class == Unit::class && responseCode in 200..299 -> {
                @Suppress("UNCHECKED_CAST")
                callback.invoke(Result.success(Unit as ExerciseDto))
            }
            // A 2xx with a null body does not match here. For example, a 204 falls through to the
            // else branch, finds no message and ends as InvalidResponse.
            responseBody != null && responseCode in 200..299 -> {
                callback.invoke(Result.success(responseBody))
            }
            // A 401 is mapped before any body is inspected, so an error body sent with it is
            // ignored.
            responseCode == 401 -> {
                callback.invoke(Result.failure(AuthenticationError.Unauthorized))
            }
            // A 408 response is reported as a timeout with no underlying exception, the same
            // failure type that onFailure uses for SocketTimeoutException.
            responseCode == 408 -> {
                callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
            }
            else -> {
                // string() consumes the error body, so it is read once here and the same text is
                // reused by every error below.
                val errorBodyString = response.errorBody()?.string()
                var jsonError: JsonElement? = null
                var jsonErrorMessage: String? = null

                // Intenta convertir el errorBodyString a JsonObject.
                try {
                    jsonError = JsonParser.parseString(errorBodyString)
                    jsonErrorMessage = jsonError?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    // Any throwable from parsing or from reading "message" is recorded, and both
                    // values are reset to null so the branches below still run. Examples are a
                    // body that is not a JSON object, or a message that is not a primitive.
                    Firebase.crashlytics.recordException(e)
                    jsonError = null
                    jsonErrorMessage = null
                }

                when {
                    // Server errors are classified by code alone, before the message is
                    // considered, and keep whatever body text and message were found.
                    responseCode in 500..599 -> {
                        callback.invoke(
                            Result.failure(
                                NetworkServiceError.ServerError(
                                    errorBodyString, jsonErrorMessage
                                )
                            )
                        )
                    }
                    // Without a message there is nothing to match, so the code, the raw body and
                    // the parsed JSON are returned as they are.
                    jsonErrorMessage == null -> {
                        // No error message was found in jsonError
                        callback.invoke(
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    responseCode,
                                    errorBodyString,
                                    jsonError
                                , null)
                            )
                        )
                    }
                    (jsonErrorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) -> {
                        // Reached when the message starts with the UNAUTHORIZED text in any letter
                        // case, so a code other than 401 can still end as an authentication error.
                        callback.invoke(Result.failure(AuthenticationError.Unauthorized))
                    }
                    else -> {
                        // The uppercased message must equal one of these raw values exactly; a
                        // message that matches none of them gives null.
                        val apiError = when (jsonErrorMessage.uppercase()) {
                            ErrorMessage.NO_EXERCISE_DATA.rawValue -> UpdateExercisesError.NoExerciseData()
                            ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> UpdateExercisesError.NotEnoughPermissions()
                            ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> UpdateExercisesError.ExerciseNotFound()
                            ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> CreateExerciseError.MaxCustomTagsForUser
                            ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> CreateExerciseError.MaxFavoritesCount
                            else -> null
                        }
                        if (apiError != null) {
                            // Can handle only if it's a known error
                            callback.invoke(Result.failure(apiError))
                        } else {
                            // Unrecognised messages are kept in InvalidResponse together with the
                            // code, body and JSON. For example, a 404 whose message matches no
                            // entry ends here carrying that message.
                            callback.invoke(
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        responseCode,
                                        errorBodyString,
                                        jsonError,
                                        jsonErrorMessage
                                    )
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Called when no HTTP response was obtained. Only these two exception types get specific
     * connection failures; any other throwable is wrapped as Failure unchanged.
     */
    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                callback.invoke(Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.CannotResolveHost(
                            t
                        )
                    )
                ))
            }
            is SocketTimeoutException -> {
                callback.invoke(Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(
                            t
                        )
                    )
                ))
            }
            else -> {
                callback.invoke(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
