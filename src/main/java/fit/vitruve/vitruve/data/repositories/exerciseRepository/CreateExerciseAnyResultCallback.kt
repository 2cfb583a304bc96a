/*
 * Turns the outcome of an asynchronous Retrofit create-exercise call into one Result for a single
 * callback. onResponse succeeds only for a 2xx status with a body. Otherwise it picks an error
 * from the status code, and for other codes from the "message" field of the JSON error body,
 * checking server errors first, then a missing message, then an unauthorized prefix, then known
 * create-exercise messages. onFailure maps transport exceptions to connection errors.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.CreateExerciseError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.Result
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateExerciseAnyResultCallback(
    private val callback: (Result<Any?>) -> Unit
) : Callback<ExerciseDto> {
    override fun onResponse(
        call: Call<ExerciseDto>,
        response: Response<ExerciseDto>
    ) {
        val statusCode = response.raw().code
        // Only a successful response carries a parsed body, so a 2xx with an empty body leaves
        // this null and misses the success path below.
        val body = if (response.isSuccessful) {
            response.body()
        } else null

        // A 2xx response without a body counts as success when Unit is expected
        if (ExerciseDto::class == Unit::class && statusCode in 200..299) {
            @Suppress("UNCHECKED_CAST")
            return callback.invoke(Result.success(Unit as ExerciseDto))
        }

        if (body != null && statusCode in 200..299) {
            return callback.invoke(Result.success(body))
        }

        // 401 and 408 are settled from the code alone, so their error body is never read.
        val error = when (statusCode) {
            401 -> {
                AuthenticationError.Unauthorized
            }
            408 -> {
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(null)
                )
            }
            else -> {
                val rawBodyString = response.errorBody()?.string()
                // Reading and parsing share one try, so each of these yields null for both values
                // and the exception goes to Crashlytics: a missing error body, text that is not
                // JSON, a body that is not a JSON object, or a message that is an array or object.
                // In each case jsonBody is lost as well.
                val (jsonBody, errorMessage) = try {
                    val jsonBody = JsonParser.parseString(
                        rawBodyString
                    )
                    jsonBody to jsonBody.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    Firebase.crashlytics.recordException(e)
                    null to null
                }

                when {
                    // Any 5xx becomes ServerError, even when its body holds a recognized message.
                    statusCode in 500..599 -> {
                        NetworkServiceError.ServerError(rawBodyString, errorMessage)
                    }
                    errorMessage == null -> {
                        NetworkServiceError.InvalidResponse(statusCode, rawBodyString, jsonBody, null)
                    }
                    else -> {
                        // This is a case-insensitive prefix test. A message starting with the
                        // UNAUTHORIZED raw value in any case maps to
                        // AuthenticationError.Unauthorized, the same as a 401.
                        if (!errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                            // Only the message is uppercased here, so a case matches only when its
                            // raw value equals the uppercased message exactly.
                            val possibleError = when (errorMessage.uppercase()) {
                                ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> CreateExerciseError.MissingMandatoryFields
                                ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> CreateExerciseError.MaxCustomTagsForUser
                                ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> CreateExerciseError.MaxFavoritesCount
                                else -> null
                            }
                            // A recognized message returns its CreateExerciseError directly, in
                            // place of the generic InvalidResponse.
                            possibleError?.let {
                                return callback.invoke(Result.failure(it))
                            }

                            NetworkServiceError.InvalidResponse(statusCode, rawBodyString, jsonBody, errorMessage)
                        } else {
                            AuthenticationError.Unauthorized
                        }
                    }
                }
            }

        }

        callback.invoke(Result.failure(error))
    }

    override fun onFailure(
        call: Call<ExerciseDto>,
        error: Throwable
    ) {
        // Only unresolved hosts and socket timeouts get specific connection errors. Each of those
        // branches returns, so every other throwable falls through to NetworkServiceError.Failure.
        when (error) {
            is UnknownHostException -> {
                val networkError = NetworkServiceError.ConnectionError(
                    ConnectionFailure.CannotResolveHost(error)
                )
                return callback.invoke(Result.failure(networkError))
            }
            is SocketTimeoutException -> {
                val networkError = NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(error)
                )
                return callback.invoke(Result.failure(networkError))
            }
        }

        val networkError = NetworkServiceError.Failure(error)
        callback.invoke(Result.failure(networkError))
    }
}
