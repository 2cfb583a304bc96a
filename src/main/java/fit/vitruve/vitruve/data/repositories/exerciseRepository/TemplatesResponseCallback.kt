/*
 * Turns the Retrofit response for exercise templates into a Result for the callback. A 2xx
 * response with a body succeeds; other responses are mapped to typed errors from the status code
 * and, where needed, the message field of the JSON error body. Transport failures that produce no
 * response are mapped by exception type in onFailure. Parse problems in the error body are
 * recorded to Crashlytics and degrade to InvalidResponse.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseTemplateDto
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TemplatesResponseCallback(private val callback: (Result<List<ExerciseTemplateDto>>) -> Unit) : Callback<List<ExerciseTemplateDto>> {
    override fun onResponse(call: Call<List<ExerciseTemplateDto>>, response: Response<List<ExerciseTemplateDto>>) {
        val code = response.raw().code
        // The body is read only for successful responses; for others it stays null and the error
        // body is parsed instead.
        val body = if (response.isSuccessful) response.body() else null

        // Responses typed as Unit succeed without a body
        if (List::class == Unit::class && code in 200..299) {
            @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
            callback(Result.success(Unit as List<ExerciseTemplateDto>))
            return
        }

        // A 2xx status with a null body also lands here, so it is reported as an error rather than
        // as an empty success.
        if (body == null || code !in 200..299) {
            val failure: Throwable = when (code) {
                // A 401 maps straight to Unauthorized without reading the error body.
                401 -> AuthenticationError.Unauthorized
                408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                else -> {
                    val errorText = response.errorBody()?.string()
                    var json: JsonElement?
                    var message: String?
                    try {
                        // Non-JSON text throws here, and a JSON array or primitive throws at
                        // asJsonObject; both end in the catch with json and message set to null.
                        json = JsonParser.parseString(errorText)
                        message = json?.asJsonObject?.get("message")?.asString
                    } catch (e: Throwable) {
                        Firebase.crashlytics.recordException(e)
                        json = null
                        message = null
                    }
                    // Server errors take precedence over the message: a 503 whose body carries a
                    // message still becomes ServerError.
                    if (code in 500..599) {
                        NetworkServiceError.ServerError(errorText, message)
                    } else if (message == null) {
                        NetworkServiceError.InvalidResponse(code, errorText, json, null)
                    } else if (message.uppercase(Locale.ROOT).startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT))) {
                        AuthenticationError.Unauthorized
                    } else {
                        when (message.uppercase(Locale.ROOT)) {
                            ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> FetchExercisesError.NotEnoughPermissions()
                            ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> FetchExercisesError.UserMustBeAthlete()
                            ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> FetchExercisesError.ErrorCreatingExercise()
                            else -> NetworkServiceError.InvalidResponse(code, errorText, json, message)
                        }
                    }
                }
            }
            callback(Result.failure(failure))
            return
        }

        callback(Result.success(body))
    }

    /**
     * Called when no HTTP response arrived: unknown hosts and socket timeouts get their own
     * connection failures, and anything else is wrapped as Failure.
     */
    override fun onFailure(call: Call<List<ExerciseTemplateDto>>, t: Throwable) {
        when (t) {
            is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
