/*
 * Maps the outcome of a request whose body is ignored into a Result<Unit> for the caller. Any 2xx
 * status succeeds, and 401 and 408 map directly. Other statuses are classified from the error
 * body's JSON "message" field: 5xx becomes ServerError, a message with the UNAUTHORIZED prefix
 * becomes Unauthorized, three known messages become FetchExercisesError variants, and everything
 * else becomes InvalidResponse. Transport failures become connection errors or Failure. Every path
 * calls the callback exactly once.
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

internal class RetryExerciseResponseCallback(
    private val callback: (Result<Unit>) -> Unit,
) : Callback<Unit> {
    override fun onResponse(
        call: Call<Unit>,
        response: Response<Unit>,
    ) {
        val code = response.raw().code
        // The expected body type is Unit, so any 2xx response counts as success
        if (code in 200..299) {
            callback(Result.success(Unit))
            return
        }
        when (code) {
            // 401 and 408 are decided by status alone, without reading the error body.
            401 ->
                callback(Result.failure(AuthenticationError.Unauthorized))

            408 ->
                callback(
                    Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))),
                )

            else -> {
                // The error body is read once as text and reused both for parsing and inside the
                // error values, since an OkHttp body can be consumed only once.
                val rawErrorMessage = response.errorBody()?.string()
                var jsonBodyElement: JsonElement?
                var fieldMessage: String?
                try {
                    jsonBodyElement = JsonParser.parseString(rawErrorMessage)
                    val jsonBodyAsJsonObject = jsonBodyElement?.asJsonObject
                    fieldMessage = jsonBodyAsJsonObject?.get("message")?.asString
                } catch (parseError: Throwable) {
                    Firebase.crashlytics.recordException(parseError)
                    jsonBodyElement = null
                    fieldMessage = null
                }

                // 5xx is tested before the message, so a server error is never reclassified by its
                // message text.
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
                    // This is a prefix match with both sides uppercased, so a message that starts
                    // with the UNAUTHORIZED value and goes on with details still counts.
                    callback(
                        Result.failure(AuthenticationError.Unauthorized),
                    )
                } else {
                    // Unlike the prefix test above, each case here is an exact match of the whole
                    // uppercased message against one raw value.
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
                        // Unrecognised messages are kept in InvalidResponse together with the
                        // status, raw body and parsed element.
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
        // Reached only when no HTTP response arrived; host-lookup failures and socket timeouts
        // become connection errors that carry the exception, and anything else is wrapped in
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
