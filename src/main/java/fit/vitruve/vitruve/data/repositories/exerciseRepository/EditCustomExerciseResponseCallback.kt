/*
 * Turns the outcome of the edit-exercise Retrofit call into a Result<ExerciseDto> passed to the
 * callback. onResponse accepts a 2xx with a non-null body as success. For 408 and 401 it maps the
 * status code directly. For other codes it reads the error body, parses it as JSON, and picks a
 * typed error from the code range and the body's message field. onFailure handles calls that got
 * no HTTP response and sorts the exception into connection errors or a generic failure.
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

internal class EditCustomExerciseResponseCallback(
    private val callback: (Result<ExerciseDto>) -> Unit,
) : Callback<ExerciseDto> {
    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        // The status code comes from the raw OkHttp response, and all branching below uses it
        // rather than isSuccessful.
        val responseCode = response.raw().code
        // The body is read only for successful responses. A 2xx with a null body, such as a 204,
        // skips the success case and ends as InvalidResponse carrying 204, because no message can
        // be parsed.
        val body = if (response.isSuccessful) response.body() else null
        callback(
            when {
                Unit::class == ExerciseDto::class && responseCode in 200..299 -> {
                    Result.success(Unit as ExerciseDto)
                }

                body != null && responseCode in 200..299 -> {
                    Result.success(body)
                }

                else -> {
                    // 408 and 401 are decided from the code alone, without reading the error body.
                    // The timeout carries null because no exception exists here, unlike in
                    // onFailure.
                    when (responseCode) {
                        408 -> {
                            Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                        }

                        401 -> {
                            Result.failure(AuthenticationError.Unauthorized)
                        }

                        else -> {
                            // The raw error text is kept so that each error type below can carry
                            // it alongside the parsed message.
                            val errorBody = response.errorBody()?.string()
                            var jsonObject: JsonElement? = null
                            // Any parse problem, such as a non-JSON body or a JSON root that is
                            // not an object, is recorded to Crashlytics and becomes a null message
                            // instead of escaping.
                            val responseMessage = try {
                                jsonObject = JsonParser.parseString(errorBody)
                                jsonObject?.asJsonObject?.get("message")?.asString
                            } catch (e: Throwable) {
                                Firebase.crashlytics.recordException(e)
                                // jsonObject may already hold a parsed element when asJsonObject
                                // or asString throws, so it is cleared to keep half-read data out
                                // of InvalidResponse.
                                jsonObject = null
                                null
                            }
                            // Any 5xx becomes ServerError whatever the message; for example, 503
                            // with {"message":"down"} yields ServerError(body, "down").
                            when (responseCode) {
                                in 500..599 -> {
                                    Result.failure(
                                        NetworkServiceError.ServerError(
                                            errorBody,
                                            responseMessage
                                        )
                                    )
                                }

                                else -> {
                                    // Other codes with no readable message, say a 404 with an HTML
                                    // body, yield InvalidResponse holding the code and the raw
                                    // body.
                                    if (responseMessage == null) {
                                        Result.failure(
                                            NetworkServiceError.InvalidResponse(
                                                responseCode,
                                                errorBody,
                                                jsonObject,
                                                null
                                            )
                                        )
                                    } else {
                                        // Known backend messages map to typed errors, and the
                                        // first matching case wins. Unknown text falls through to
                                        // InvalidResponse with the message kept.
                                        when {
                                            // Unauthorized is matched case-insensitively as a
                                            // prefix, so extra text after it still counts. The
                                            // cases below compare the uppercased message with each
                                            // rawValue for exact equality.
                                            responseMessage.uppercase()
                                                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                                Result.failure(AuthenticationError.Unauthorized)
                                            }

                                            responseMessage.uppercase() == ErrorMessage.NO_EXERCISE_DATA.rawValue -> {
                                                Result.failure(UpdateExercisesError.NoExerciseData())
                                            }

                                            responseMessage.uppercase()
                                                    == ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> {
                                                Result.failure(UpdateExercisesError.NotEnoughPermissions())
                                            }

                                            responseMessage.uppercase()
                                                    == ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> {
                                                Result.failure(UpdateExercisesError.ExerciseNotFound())
                                            }

                                            responseMessage.uppercase()
                                                    == ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> {
                                                Result.failure(CreateExerciseError.MaxCustomTagsForUser)
                                            }

                                            responseMessage.uppercase()
                                                    == ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> {
                                                Result.failure(CreateExerciseError.MaxFavoritesCount)
                                            }

                                            else -> {
                                                Result.failure(
                                                    NetworkServiceError.InvalidResponse(
                                                        responseCode,
                                                        errorBody,
                                                        jsonObject,
                                                        responseMessage
                                                    )
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        )
    }

    /**
     * Runs when no HTTP response arrived, so there is no status code and the exception type alone
     * picks the error.
     */
    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                callback.invoke(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.CannotResolveHost(
                                t
                            )
                        )
                    )
                )
            }

            is SocketTimeoutException -> {
                callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            }

            else -> {
                // Any other throwable is wrapped unchanged in a generic Failure.
                callback.invoke(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
