/*
 * Turns the outcome of a Retrofit request for a list of exercises into a Result passed to a
 * caller-supplied function. A 2xx response with a body becomes success, while 401 and 408 map to
 * authentication and timeout errors. For other codes the error body is parsed for a message field:
 * 5xx becomes a server error, and the rest are matched against known messages or returned as
 * invalid responses. Transport failures are sorted by exception type.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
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

/**
 * Retrofit ends a call in onResponse or onFailure, and every path through either method invokes
 * the wrapped callback once; the class keeps no other state.
 */
class ExerciseListCallback(
    private val callback: (Result<List<ExerciseDto>>) -> Unit
) : Callback<List<ExerciseDto>> {
    /**
     * The order of checks matters. A 2xx with a body wins first, then 401 and 408 return before
     * the error body is touched, and every other case goes through body parsing.
     */
    override fun onResponse(call: Call<List<ExerciseDto>>, response: Response<List<ExerciseDto>>) {
        val retryCallback: (Result<List<ExerciseDto>>) -> Unit = callback
        val responseCode = response.raw().code
        // Retrofit only gives a body for successful responses, so non-2xx codes always reach the
        // error branches.
        val body = if (response.isSuccessful) response.body() else null
        when {
            // Only applies when the expected response type is Unit
            List::class == Unit::class && responseCode in 200..299 -> {
                retryCallback(Result.success(Unit as List<ExerciseDto>))
            }
            // A 2xx whose body is null skips this branch and falls through to the error handling
            // below.
            body != null && responseCode in 200..299 -> {
                retryCallback(Result.success(body))
            }
            responseCode == 401 -> {
                retryCallback(Result.failure(AuthenticationError.Unauthorized))
            }
            responseCode == 408 -> {
                // A 408 carries no exception, so Timeout is built with null.
                retryCallback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
            }
            else -> {
                // Reading string() consumes the body, so the text is kept in one variable for
                // parsing and for the error values.
                val errorRawString = response.errorBody()?.string()
                var jsonElement: JsonElement? = null
                var errorMessage: String? = null
                try {
                    // Parsing is best effort. Non-JSON text, or a JSON array where asJsonObject
                    // throws, is recorded in Crashlytics and leaves both jsonElement and
                    // errorMessage null.
                    jsonElement = JsonParser.parseString(errorRawString)
                    errorMessage = jsonElement?.asJsonObject?.get("message")?.asString
                } catch (exception: Throwable) {
                    Firebase.crashlytics.recordException(exception)
                    jsonElement = null
                }

                // Any 5xx is a ServerError. For example, 503 with {"message":"down"} gives
                // ServerError(raw text, "down").
                when (responseCode) {
                    in 500..599 -> {
                        retryCallback(
                            Result.failure(
                                NetworkServiceError.ServerError(
                                    errorRawString,
                                    errorMessage
                                )
                            )
                        )
                    }
                    else -> {
                        // For example, a 400 with {"error":"x"} has no message field, so it
                        // becomes InvalidResponse(400, raw text, parsed object, null).
                        if (errorMessage == null) {
                            retryCallback(
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        responseCode,
                                        errorRawString,
                                        jsonElement,
                                        null
                                    )
                                )
                            )
                        } else {
                            // Only the unauthorized case upper-cases both sides and matches by
                            // prefix. The other cases compare the upper-cased message with
                            // rawValue unchanged.
                            val specialError = when {
                                errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                    AuthenticationError.Unauthorized
                                }
                                errorMessage.uppercase() == ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> {
                                    FetchExercisesError.NotEnoughPermissions()
                                }
                                errorMessage.uppercase() == ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> {
                                    FetchExercisesError.UserMustBeAthlete()
                                }
                                errorMessage.uppercase() == ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> {
                                    FetchExercisesError.ErrorCreatingExercise()
                                }
                                else -> {
                                    null
                                }
                            }
                            if (specialError != null) {
                                retryCallback(Result.failure(specialError))
                            } else {
                                // An unrecognised message is kept, together with the code, raw
                                // text and parsed element, in InvalidResponse.
                                retryCallback(
                                    Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            responseCode,
                                            errorRawString,
                                            jsonElement,
                                            errorMessage
                                        )
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called when no HTTP response arrived. UnknownHostException and SocketTimeoutException map to
     * specific ConnectionFailure kinds that keep the exception, and any other throwable becomes
     * Failure.
     */
    override fun onFailure(call: Call<List<ExerciseDto>>, t: Throwable) {
        val retryCallback: (Result<List<ExerciseDto>>) -> Unit = callback
        when (t) {
            is UnknownHostException -> {
                retryCallback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.CannotResolveHost(t)
                        )
                    )
                )
            }
            is SocketTimeoutException -> {
                retryCallback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(t)
                        )
                    )
                )
            }
            else -> {
                retryCallback(
                    Result.failure(
                        NetworkServiceError.Failure(t)
                    )
                )
            }
        }
    }
}
