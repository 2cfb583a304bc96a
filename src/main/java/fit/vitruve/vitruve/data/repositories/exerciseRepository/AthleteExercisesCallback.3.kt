/*
 * Turns the outcome of a Retrofit request for an athlete's exercise list into a Result and passes
 * it to the stored callback. onResponse handles HTTP replies: a 2xx reply with a body succeeds,
 * 401 and 408 map straight to fixed errors, and other statuses are classified from the JSON
 * "message" field of the error body. onFailure handles transport exceptions and maps them to
 * connection errors or a generic failure. Each path of either method calls the callback once and
 * then stops.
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

class AthleteExercisesCallback(val callback: (Result<List<ExerciseDto>>) -> Unit) :
    Callback<List<ExerciseDto>> {
    override fun onResponse(call: Call<List<ExerciseDto>>, response: Response<List<ExerciseDto>>) {
        val httpStatus = response.raw().code
        // The body is read only for successful replies, so a 2xx reply with a null body falls into
        // the error branch below and not the success path.
        val body = if (response.isSuccessful) response.body() else null
        if (httpStatus in 200..299 && List::class.java == Unit::class.java) {
            @Suppress("UNCHECKED_CAST")
            callback(Result.success(Unit as List<ExerciseDto>))
            return
        }
        val value: List<ExerciseDto>
        if (body != null && httpStatus in 200..299) {
            value = body
        } else {
            val networkError = when (httpStatus) {
                401 -> AuthenticationError.Unauthorized
                408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                else -> {
                    // The error body is read once into a string, and that text is kept as data in
                    // ServerError and InvalidResponse. It can be null.
                    val data = response.errorBody()?.string()
                    var element: JsonElement? = null
                    var message: String? = null
                    // Any parse failure resets both values so that no partly parsed result
                    // survives. This covers text that is not JSON, JSON that is not an object, or
                    // a "message" that is not a string. For example, the body "[]" parses, then
                    // asJsonObject throws, so element ends up null.
                    runCatching {
                        element = JsonParser.parseString(data)
                        message = element?.asJsonObject?.get("message")?.asString
                    }.onFailure {
                        Firebase.crashlytics.recordException(it)
                        element = null
                        message = null
                    }
                    // Every 5xx status becomes ServerError, whatever its message says.
                    when (httpStatus) {
                        in 500..599 -> NetworkServiceError.ServerError(data, message)
                        else -> {
                            // A null message, or one that matches no known error, ends up as
                            // InvalidResponse with the status, the raw text, the parsed element
                            // and the message.
                            message?.let { errorMessage ->
                                if (errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                    return@let AuthenticationError.Unauthorized
                                }
                                // Only the message is uppercased here. The raw values are compared
                                // as they are stored.
                                return@let when (errorMessage.uppercase()) {
                                    ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> {
                                        FetchExercisesError.NotEnoughPermissions()
                                    }

                                    ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> {
                                        FetchExercisesError.UserMustBeAthlete()
                                    }

                                    ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> {
                                        FetchExercisesError.ErrorCreatingExercise()
                                    }

                                    else -> null
                                }
                            }
                                ?: NetworkServiceError.InvalidResponse(
                                    httpStatus,
                                    data,
                                    element,
                                    message,
                                )
                        }
                    }
                }
            }
            callback(Result.failure(networkError))
            return
        }
        callback(Result.success(value))
    }

    override fun onFailure(call: Call<List<ExerciseDto>>, t: Throwable) {
        // Exceptions of types other than these two are wrapped as a generic Failure that keeps the
        // original throwable.
        when (t) {
            is UnknownHostException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            }

            is SocketTimeoutException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            }

            else -> {
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
