/*
 * Turns the outcome of the exercise download Retrofit call into a Result<Unit> for the supplied
 * callback. onResponse treats any 2xx status as success. For other statuses it checks, in this
 * order, 401, 408, 5xx and then the JSON message field of the error body to choose a typed error.
 * onFailure maps transport exceptions to connection errors. Each branch calls the callback and
 * then returns.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit callback that handles the API response for exercise download requests.
 */
class ExerciseDownloadCallback(
    private val callback: (Result<Unit>) -> Unit
) : Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val statusCode = response.raw().code
        val data = if (response.isSuccessful) response.body() else null

        // For Unit responses any 2xx status counts as success, whatever the body
        val unitCase = (Unit::class == Unit::class)
        if (unitCase && statusCode in 200..299) {
            callback(Result.success(Unit))
            return
        }

        if (data != null && statusCode in 200..299) {
            callback(Result.success(data))
        } else {
            // Non-2xx statuses are sorted in a fixed order: 401 and 408 are decided without
            // reading the body, and every later check needs the error body to be read first.
            if (statusCode == 401) {
                callback(Result.failure(AuthenticationError.Unauthorized))
                return
            }

            if (statusCode == 408) {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                return
            }

            val errorMessage = response.errorBody()?.string()
            // Parsing yields the JSON tree and its top-level message string. If the body is
            // missing or is not a JSON object, Gson throws; the exception is recorded in
            // Crashlytics and both values become null. If the object has no message field, only
            // the message is null.
            val (json, message) = try {
                val parsed = JsonParser.parseString(errorMessage)
                parsed to parsed?.asJsonObject?.get("message")?.asString
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)
                null to null
            }

            // Server errors keep both the raw body and the message, whatever the message says; for
            // example, a 503 with body {"message":"down"} gives ServerError(raw body, "down").
            if (statusCode in 500..599) {
                callback(Result.failure(NetworkServiceError.ServerError(errorMessage, message)))
                return
            }

            // Without a message the error cannot be classified further, so the status code, the
            // raw body and any parsed JSON are passed on as InvalidResponse.
            if (message == null) {
                callback(
                    Result.failure(
                        NetworkServiceError.InvalidResponse(
                            httpCode = statusCode,
                            data = errorMessage,
                            json = json,
                            message = null
                        )
                    )
                )
                return
            }

            // This is a case-insensitive prefix match, so any message that begins with the
            // UNAUTHORIZED text is treated like a 401, whatever the status code.
            if (message.uppercase(Locale.ROOT).startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT))) {
                callback(Result.failure(AuthenticationError.Unauthorized))
                return
            }

            // The remaining known messages must match the uppercased message exactly; a message
            // that matches none of them falls through to the InvalidResponse below, with the
            // message kept.
            val error: Throwable? = when (message.uppercase(Locale.ROOT)) {
                ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> FetchExercisesError.NotEnoughPermissions()
                ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> FetchExercisesError.UserMustBeAthlete()
                ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> FetchExercisesError.ErrorCreatingExercise()
                else -> null
            }
            if (error != null) {
                callback(Result.failure(error))
                return
            }

            callback(
                Result.failure(
                    NetworkServiceError.InvalidResponse(
                        httpCode = statusCode,
                        data = errorMessage,
                        json = json,
                        message = message
                    )
                )
            )
        }
    }

    /**
     * Runs when no HTTP response arrived. Host lookup failures and socket timeouts get their own
     * ConnectionFailure kinds, and any other throwable is wrapped as a generic Failure.
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) {
        if (t is UnknownHostException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
        } else if (t is SocketTimeoutException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
        } else {
            callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
