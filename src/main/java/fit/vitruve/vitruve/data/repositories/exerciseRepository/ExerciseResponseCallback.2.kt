/*
 * Turns the outcome of an asynchronous Retrofit call into one Result passed to the callback.
 * onResponse sorts by HTTP status first. For error statuses other than 401 and 408 it then looks
 * at the JSON "message" field of the error body. onFailure sorts transport exceptions.
 * Authentication and exercise-permission errors are kept apart from generic network errors so
 * callers can react to each.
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
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ExerciseResponseCallback(
    private val callback: (Result<Unit>) -> Unit,
) : Callback<Unit> {
    override fun onResponse(
        call: Call<Unit>,
        response: Response<Unit>,
    ) {
        // The status comes from the raw OkHttp response, and the 2xx check runs first so any
        // success code skips error-body parsing.
        val code = response.raw().code
        // The expected body type is Unit, so any 2xx response counts as success
        if (code in 200..299) {
            callback(Result.success(Unit))
            return
        }
        when (code) {
            401 ->
                callback(Result.failure(AuthenticationError.Unauthorized))

            // A 408 carries no exception, so the timeout is built with null, unlike the
            // SocketTimeoutException path in onFailure.
            408 ->
                callback(
                    Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))),
                )

            else -> {
                // A response body can be read only once, so its text is kept and reused both for
                // parsing and in the errors reported below. It is null when there is no body.
                val rawErrorMessage = response.errorBody()?.string()
                var jsonBodyElement: JsonElement?
                var fieldMessage: String?
                try {
                    jsonBodyElement = JsonParser.parseString(rawErrorMessage)
                    val jsonBodyAsJsonObject = jsonBodyElement?.asJsonObject
                    fieldMessage = jsonBodyAsJsonObject?.get("message")?.asString
                } catch (parseError: Throwable) {
                    // Any parse problem lands here and clears both values so the status-based
                    // branches still run. For example, a plain-text body such as oops parses
                    // leniently to a primitive and then throws at asJsonObject.
                    Firebase.crashlytics.recordException(parseError)
                    jsonBodyElement = null
                    fieldMessage = null
                }

                // Server errors take precedence over message inspection, so a 503 yields
                // ServerError even if its body holds a recognised message.
                if (code in 500..599) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ServerError(rawErrorMessage, fieldMessage),
                        ),
                    )
                } else if (fieldMessage == null) {
                    callback(
                        Result.failure(
                            NetworkServiceError.InvalidResponse(
                                code,
                                rawErrorMessage,
                                jsonBodyElement,
                                null,
                            ),
                        ),
                    )
                } else if (fieldMessage.uppercase().startsWith(
                        ErrorMessage.UNAUTHORIZED.rawValue.uppercase(),
                    )
                ) {
                    // Uppercasing both sides makes this a case-insensitive prefix match, so any
                    // message that merely starts with the unauthorized text maps here.
                    callback(
                        Result.failure(AuthenticationError.Unauthorized),
                    )
                } else {
                    // Other messages are uppercased and matched exactly against known rawValues.
                    // An unmatched one, e.g. status 404 with message x, ends in
                    // InvalidResponse(404, body, element, "x") so the text is kept.
                    val errorToReturn =
                        when (fieldMessage.uppercase()) {
                            ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue ->
                                FetchExercisesError.NotEnoughPermissions()

                            ErrorMessage.USER_MUST_BE_ATHLETE.rawValue ->
                                FetchExercisesError.UserMustBeAthlete()

                            ErrorMessage.ERROR_CREATING_EXERCISE.rawValue ->
                                FetchExercisesError.ErrorCreatingExercise()

                            else -> null
                        }

                    if (errorToReturn != null) {
                        callback(
                            Result.failure(errorToReturn),
                        )
                    } else {
                        callback(
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    code,
                                    rawErrorMessage,
                                    jsonBodyElement,
                                    fieldMessage,
                                ),
                            ),
                        )
                    }
                }
            }
        }
    }

    override fun onFailure(
        call: Call<Unit>,
        t: Throwable,
    ) {
        // These are transport failures with no HTTP response. Unresolved hosts and socket timeouts
        // become specific connection errors, and every other throwable is wrapped unchanged in
        // Failure.
        if (t is UnknownHostException) {
            callback(
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))),
            )
        } else if (t is SocketTimeoutException) {
            callback(
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))),
            )
        } else {
            callback(
                Result.failure(NetworkServiceError.Failure(t)),
            )
        }
    }
}
