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
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * A callback implementation for fetching a list of exercises from a network service.
 *
 * This class implements Retrofit's `Callback` interface to handle responses when the `athleteExercisesForTraining`
 * API call is executed. It processes the result and passes it to the provided callback function, which can handle
 * both successful responses and errors.
 *
 * The `onResponse` method processes a successful or unsuccessful response, while the `onFailure` method
 * handles any failure that occurs during the network request.
 *
 * @property callback A lambda function that receives the `Result` object containing either the list of exercises
 *                    or an error if the request fails.
 */
class ExercisesCallback(private val callback: (Result<List<ExerciseDto>>) -> Unit) :
    Callback<List<ExerciseDto>> {
    /**
     * Called when a response is received from the network service.
     *
     * This method checks the HTTP response code and processes the error body if the response is not successful
     * or has no body. It attempts to parse a structured error message from the response body if possible. If the
     * error is recognized (e.g., "NOT_ENOUGH_PERMISSIONS" or "USER_MUST_BE_ATHLETE"), a corresponding
     * `FetchExercisesError` is passed to the callback. If the error is unknown or cannot be parsed, an
     * `InvalidResponse` error is passed instead.
     *
     * @param call The call object that initiated the network request.
     * @param response The response object containing either a successful result or an error body.
     */
    override fun onResponse(call: Call<List<ExerciseDto>>, response: Response<List<ExerciseDto>>) {
        // Every branch below keys on this HTTP status, including the two 2xx checks.
        val responseCode = response.raw().code
        // Error responses give no body here; their payload is read only through errorBody()
        // further down.
        val body = if (response.isSuccessful) response.body() else null

        val result: Result<List<ExerciseDto>> =
            if (List::class.java.equals(Unit::class.java) && responseCode in 200..299) {
                @Suppress("UNCHECKED_CAST")
                Result.success(Unit as List<ExerciseDto>)
            } else if (body != null && responseCode in 200..299) {
                Result.success(body)
            } else {
                // 401 and 408 are decided by status alone, before the error body is read, so their
                // body is never parsed or recorded.
                when (responseCode) {
                    HttpURLConnection.HTTP_UNAUTHORIZED -> Result.failure(AuthenticationError.Unauthorized)
                    HttpURLConnection.HTTP_CLIENT_TIMEOUT -> Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(null)
                        )
                    )

                    else -> {
                        // string() drains the body stream, so it is read once here and the same
                        // text is reused for every result below; it is null when there is no error
                        // body.
                        val errorBody = response.errorBody()?.string()
                        var jsonErrorBody: JsonElement? = null
                        // Any parse failure yields a null message. Non-JSON text, a non-object
                        // root or a non-string "message" throws and is caught, while a missing
                        // "message" key simply returns null.
                        val jsonErrorMessage: String? = try {
                            jsonErrorBody = JsonParser.parseString(errorBody)
                            jsonErrorBody?.asJsonObject?.get("message")?.asString
                        } catch (e: Throwable) {
                            // Every unparsable error body is reported, including 5xx bodies whose
                            // status alone already decides the result.
                            Firebase.crashlytics.recordException(e)
                            // Cleared so a body that parsed but failed the object or string step
                            // is not passed on as jsonErrorBody.
                            jsonErrorBody = null
                            null
                        }

                        when {
                            // 5xx is checked first, so a server error never maps to an exercise
                            // error even when its message matches one.
                            responseCode in 500..599 -> Result.failure(
                                NetworkServiceError.ServerError(errorBody, jsonErrorMessage)
                            )
                            // if not a server error
                            jsonErrorMessage == null -> Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    responseCode,
                                    errorBody,
                                    jsonErrorBody,
                                    null
                                )
                            )
                            // if unauthorized
                            jsonErrorMessage.uppercase()
                                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> Result.failure(
                                AuthenticationError.Unauthorized
                            )
                            // if specific exercise error
                            jsonErrorMessage.uppercase() == ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue ->
                                Result.failure(FetchExercisesError.NotEnoughPermissions())
                            // These comparisons upper-case only the message and need an exact
                            // match, so they hit only when rawValue is itself upper-case. The
                            // unauthorized check before them is a case-insensitive prefix match
                            // and is tried first.
                            jsonErrorMessage.uppercase() == ErrorMessage.USER_MUST_BE_ATHLETE.rawValue ->
                                Result.failure(FetchExercisesError.UserMustBeAthlete())
                            jsonErrorMessage.uppercase() == ErrorMessage.ERROR_CREATING_EXERCISE.rawValue ->
                                Result.failure(FetchExercisesError.ErrorCreatingExercise())
                            // if unidentified aplicative error
                            else -> Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    responseCode,
                                    errorBody,
                                    jsonErrorBody,
                                    jsonErrorMessage
                                )
                            )
                        }
                    }
                }
            }


        // The callback receives exactly one Result per response.
        callback.invoke(result)
    }

    /**
     * Called when a network failure occurs during the request.
     *
     * This method passes the `Throwable` error to the callback function as a failure result.
     *
     * @param call The call object that initiated the network request.
     * @param t The error that occurred during the request.
     */
    override fun onFailure(call: Call<List<ExerciseDto>>, t: Throwable) {
        // Connection-level failures keep the throwable as cause, unlike the HTTP 408 branch, which
        // has none to pass. Anything else is wrapped as Failure.
        val result: Result<List<ExerciseDto>> = when (t) {
            is UnknownHostException -> Result.failure(
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.CannotResolveHost(
                        t
                    )
                )
            )
            is SocketTimeoutException -> Result.failure(
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(t)
                )
            )
            else -> Result.failure(NetworkServiceError.Failure(t))
        }

        this.callback(result)
    }
}
