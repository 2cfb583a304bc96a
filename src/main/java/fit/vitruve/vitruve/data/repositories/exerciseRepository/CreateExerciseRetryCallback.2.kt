/*
 * Turns the reply to an exercise-creation request into a Result of ExerciseDto for the supplied
 * callback. onResponse maps the HTTP status to success, NetworkServiceError, AuthenticationError
 * or CreateExerciseError values, and for error replies it also uses the JSON "message" field of
 * the error body. onFailure maps transport exceptions. Retrofit invokes one of the two for each
 * call, and the class keeps no state besides the callback.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateExerciseRetryCallback(
    private val callback: (Result<ExerciseDto>) -> Unit,
) : Callback<ExerciseDto> {
    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        val responseCode = response.raw().code
        // The body is taken only from a successful response, so an error reply always leaves it
        // null and goes to the error branch.
        val body = if (response.isSuccessful) response.body() else null

        if (ExerciseDto::class == Unit::class && responseCode in (200..299)) {
            @Suppress("UNCHECKED_CAST")
            callback(Result.success(Unit as ExerciseDto))
        } else if (body == null || responseCode !in (200..299)) {
            // 408 and 401 are decided from the status alone; every other non-2xx code, and a 2xx
            // with no body, goes on to read the error body.
            when (responseCode) {
                408 -> callback(
                    Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                )
                401 -> callback(Result.failure(AuthenticationError.Unauthorized))
                else -> {

                    // The error body is read once into this string, which is then passed on in the
                    // error values below.
                    val errorJsonString = response.errorBody()?.string()
                    var errorJson: JsonElement?
                    var errorMessage: String?

                    try {
                        // A body that isn't JSON, or whose root isn't an object, throws; the
                        // exception is recorded and both values become null. A missing "message"
                        // key just gives a null message.
                        errorJson = JsonParser.parseString(errorJsonString)
                        errorMessage = errorJson
                            ?.asJsonObject
                            ?.get("message")
                            ?.asString
                    } catch (ex: Throwable) {
                        Firebase.crashlytics.recordException(ex)
                        errorJson = null
                        errorMessage = null
                    }


                    // Any 5xx gives ServerError even when no message was found; for example, a 502
                    // with a plain-text body gives ServerError(text, null).
                    when (responseCode) {
                        in 500..599 -> {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ServerError(
                                        errorJsonString,
                                        errorMessage
                                    )
                                )
                            )
                        }
                        else -> {
                            // For other codes, a reply with no message becomes InvalidResponse
                            // with a null message.
                            if (errorMessage == null) {
                                callback(
                                    Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            response.raw().code,
                                            errorJsonString,
                                            errorJson,
                                            null
                                        )
                                    )
                                )
                                return
                            }

                            // Case is ignored and only a prefix match is needed, so a 403 whose
                            // message starts with the unauthorized raw value still yields
                            // Unauthorized.
                            if (errorMessage!!.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                callback(Result.failure(AuthenticationError.Unauthorized))
                                return
                            }

                            // The uppercased whole message must equal a raw value exactly, so a
                            // raw value matches only if it is itself uppercase.
                            // LimitReachedExercise is constructed anew on each match.
                            val maybeError = when (errorMessage.uppercase()) {
                                ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> {
                                    CreateExerciseError.MissingMandatoryFields
                                }
                                ErrorMessage.ERROR_MAXIMUM_NUMBER_OF_CUSTOM_EXERCISES_REACHED.rawValue -> {
                                    CreateExerciseError.LimitReachedExercise()
                                }
                                ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> {
                                    CreateExerciseError.MaxCustomTagsForUser
                                }
                                ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> {
                                    CreateExerciseError.MaxFavoritesCount
                                }
                                else -> null
                            }

                            // Unrecognised messages keep their text in InvalidResponse, unlike the
                            // null-message case above.
                            when (maybeError) {
                                null -> {

                                    callback(
                                        Result.failure(
                                            NetworkServiceError.InvalidResponse(
                                                response.raw().code,
                                                errorJsonString,
                                                errorJson,
                                                errorMessage
                                            )
                                        )
                                    )
                                    return
                                }
                                else -> {
                                    callback(Result.failure(maybeError))
                                    return
                                }
                            }
                        }
                    }
                }
            }
        } else {
            callback(Result.success(body))
        }
    }

    /**
     * UnknownHostException and SocketTimeoutException keep the exception in their ConnectionError,
     * while any other throwable is wrapped in Failure; a timeout here carries its cause, unlike
     * the 408 path, which passes null.
     */
    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.CannotResolveHost(t)
                        )
                    )
                )
            }
            is SocketTimeoutException -> {
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(t)
                        )
                    )
                )
            }
            else -> {
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
