/*
 * Turns the outcome of a Retrofit call for a list of exercise DTOs into one Result passed to the
 * constructor's callback, so callers see a single error model. onResponse handles replies that
 * arrived: a 2xx status with a body succeeds, 401 and 408 map directly, and anything else is read
 * as a JSON error body whose "message" field selects a server, authentication, exercise-specific
 * or invalid-response error. onFailure handles calls that never got a reply, sorting them by
 * exception type into connection errors or a generic failure. Each branch ends by invoking the
 * callback once.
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
 * Homogenized callback for handling responses
 */
class AthleteExercisesRetryCallback(private val callback: (Result<Any?>) -> Unit) :
    Callback<List<ExerciseDto>> {

    override fun onResponse(
        call: Call<List<ExerciseDto>>,
        response: Response<List<ExerciseDto>>
    ) {
        val statusCode = response.raw().code
        // The body is read only for successful statuses; for error statuses it stays null and the
        // reply text comes from errorBody instead.
        val body = if (response.isSuccessful) response.body() else null
        when {
            // A successful status without a body is treated as an error below
            statusCode in 200..299 && body != null -> {
                callback(Result.success(body))
            }

            // A 401 maps straight to Unauthorized without reading the error body.
            statusCode == 401 -> {
                val error = AuthenticationError.Unauthorized
                callback(Result.failure(error))
            }

            // A 408 becomes a timeout connection error with no cause, the same shape onFailure
            // builds for a SocketTimeoutException but without the exception.
            statusCode == 408 -> {
                val connectionError = ConnectionFailure.Timeout(null)
                val error = NetworkServiceError.ConnectionError(connectionError)
                callback(Result.failure(error))
            }

            else -> {
                // Also reached by a 2xx reply whose body is null. The error body is read once
                // here, and its text is reused by every error built below.
                val returnedText = response.errorBody()?.string()

                var details: JsonElement?
                var parsedMessage: String?

                // Parse error JSON safely
                try {
                    // A body that is not a JSON object throws and lands in the catch, while an
                    // absent "message" key simply yields null without throwing.
                    details = JsonParser.parseString(returnedText)
                    parsedMessage = details?.asJsonObject?.get("message")?.asString
                } catch (parseError: Throwable) {
                    // Parse failures are recorded to Crashlytics and both values are reset to
                    // null, so the checks below treat the reply as having no message.
                    Firebase.crashlytics.recordException(parseError)
                    details = null
                    parsedMessage = null
                }

                // Server errors (500–599)
                if (statusCode in 500..599) {
                    // Server errors are reported before the message is examined, so a 5xx status
                    // never maps to an authentication or exercise error.
                    val error = NetworkServiceError.ServerError(
                        returnedText,
                        parsedMessage
                    )

                    callback(Result.failure(error))
                    return
                }

                // Missing backend message
                if (parsedMessage == null) {
                    // Reached for any non-5xx status whose body gave no readable message; the raw
                    // text and parsed JSON are kept in the error.
                    val error = NetworkServiceError.InvalidResponse(
                        statusCode,
                        returnedText,
                        details,
                        null
                    )

                    callback(Result.failure(error))
                    return
                }

                // Handle unauthorized message from backend
                if (parsedMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                    // The prefix test upper-cases both sides, so a message that begins with the
                    // unauthorized value in any letter case, even with extra text after it, still
                    // maps to Unauthorized.
                    val error = AuthenticationError.Unauthorized
                    callback(Result.failure(error))
                    return
                }

                // Custom backend error mapping
                val mappedError: Throwable? = when (parsedMessage.uppercase()) {
                    // Here the whole upper-cased message is compared for equality with each raw
                    // value; unlike the unauthorized check, no prefix match is done.
                    ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue ->
                        FetchExercisesError.NotEnoughPermissions()

                    ErrorMessage.USER_MUST_BE_ATHLETE.rawValue ->
                        FetchExercisesError.UserMustBeAthlete()

                    ErrorMessage.ERROR_CREATING_EXERCISE.rawValue ->
                        FetchExercisesError.ErrorCreatingExercise()

                    else -> null
                }

                // A matched error ends the method here; an unmatched message falls through to the
                // invalid-response fallback, which keeps the message.
                mappedError?.let {
                    callback(Result.failure(it))
                    return
                }

                // Final fallback: invalid response from backend
                val error = NetworkServiceError.InvalidResponse(
                    statusCode,
                    returnedText,
                    details,
                    parsedMessage
                )

                callback(Result.failure(error))
            }
        }
    }

    override fun onFailure(call: Call<List<ExerciseDto>>, t: Throwable) {
        // Called only when no HTTP reply was received: host lookup failures and socket timeouts
        // become distinct connection errors that carry the exception, and any other throwable is
        // wrapped as a generic failure.
        when (t) {
            is UnknownHostException -> {
                val connectionError =
                    ConnectionFailure.CannotResolveHost(t)
                val error = NetworkServiceError.ConnectionError(connectionError)
                callback(Result.failure(error))
            }

            is SocketTimeoutException -> {
                val connectionError =
                    ConnectionFailure.Timeout(t)
                val error = NetworkServiceError.ConnectionError(connectionError)
                callback(Result.failure(error))
            }

            else -> {
                val error = NetworkServiceError.Failure(t)
                callback(Result.failure(error))
            }
        }
    }
}
