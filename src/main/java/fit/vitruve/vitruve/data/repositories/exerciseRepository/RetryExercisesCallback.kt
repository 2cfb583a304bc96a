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
 * A callback implementation for fetching a list of exercises after a new token is obtained.
 *
 * This class implements Retrofit's `Callback` interface and handles the retry logic for fetching exercises
 * after a new authentication token is obtained. It processes the response and passes it to the provided
 * callback function, which can handle both successful responses and errors.
 *
 * The `onResponse` method processes a successful or unsuccessful response, while the `onFailure` method
 * handles any failure that occurs during the network request.
 *
 * @property callback A lambda function that receives the `Result` object containing either the list of exercises
 *                    or an error if the request fails.
 */
internal class RetryExercisesCallback(private val callback: (Result<List<ExerciseDto>>) -> Unit) :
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
        // The result is chosen from this HTTP status, including the two 2xx checks.
        val responseCode = response.raw().code
        // On an error status the body stays null; any payload is read only through errorBody()
        // below.
        val body = if (response.isSuccessful) response.body() else null

        val result: Result<List<ExerciseDto>> =
            if (List::class.java.equals(Unit::class.java) && responseCode in 200..299) {
                @Suppress("UNCHECKED_CAST")
                Result.success(Unit as List<ExerciseDto>)
            } else if (body != null && responseCode in 200..299) {
                Result.success(body)
            } else {
                when (responseCode) {
                    // A 401 on the retried call ends as Unauthorized; nothing in this class starts
                    // another refresh. Like 408, it is decided before the error body is read.
                    HttpURLConnection.HTTP_UNAUTHORIZED -> Result.failure(AuthenticationError.Unauthorized)
                    HttpURLConnection.HTTP_CLIENT_TIMEOUT -> Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(null)
                        )
                    )

                    else -> {
                        // string() consumes the stream, so the text is read once and reused below;
                        // it is null when the response has no error body.
                        val errorBody = response.errorBody()?.string()
                        var jsonErrorBody: JsonElement? = null
                        // Non-JSON text, a non-object root or a non-string "message" throws and
                        // leaves the message null. A missing "message" key also gives null,
                        // without throwing.
                        val jsonErrorMessage: String? = try {
                            jsonErrorBody = JsonParser.parseString(errorBody)
                            jsonErrorBody?.asJsonObject?.get("message")?.asString
                        } catch (e: Throwable) {
                            // Each unparsable error body is recorded, even for 5xx, where the
                            // status alone decides the result.
                            Firebase.crashlytics.recordException(e)
                            // Reset so a body that parsed but failed the object or string step is
                            // not reported as jsonErrorBody.
                            jsonErrorBody = null
                            null
                        }

                        when {
                            // Checked before any message match, so every 5xx becomes ServerError
                            // whatever its message says.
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

                            // Only the message side is upper-cased and an exact match is needed,
                            // so a rawValue matches only if it is upper-case. The unauthorized
                            // prefix check above is case-insensitive and wins first.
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


        // Exactly one Result is delivered for each response.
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
        // Host resolution and socket timeouts become ConnectionError with the throwable kept as
        // cause; the HTTP 408 branch has no cause to pass. Everything else is wrapped as Failure.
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
