/*
 * Runs a prepared trainings request only after the backend is reported reachable, and turns the
 * outcome into a single Result for the callback. Invoked with false, it reports
 * BackendServerUnreachable without touching the call. Invoked with true, it enqueues the Retrofit
 * call asynchronously. HTTP responses are sorted by status code first, then by the "message" field
 * of the JSON error body. Transport failures are sorted by exception type, and each branch invokes
 * the callback once.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingDto
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback

/**
 * The call must not have been executed yet, because enqueue on an already executed Retrofit call
 * throws, so invoking this handler with true twice fails.
 */
internal class TrainingsRetryAvailabilityHandler(
    private val callback: (Result<List<TrainingDto>>) -> Unit,
    private val call: Call<List<TrainingDto>>
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) {
            callback.invoke(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
        } else {
            call.enqueue(object : Callback<List<TrainingDto>> {
                override fun onResponse(call: Call<List<TrainingDto>>, response: retrofit2.Response<List<TrainingDto>>) {
                    val code = response.raw().code
                    // isSuccessful holds only for 2xx, so the body is read only then. A 2xx with
                    // no body, such as a 204, skips the first branch and goes to the error
                    // handling below, where it ends as InvalidResponse when no message is found.
                    val body = if (response.isSuccessful) response.body() else null

                    when {
                        body != null && code in 200..299 ->
                            callback(Result.success(body))
                        // 401 and 408 are matched before any parsing, so their error bodies are
                        // never read.
                        code == 401 ->
                            callback(Result.failure(AuthenticationError.Unauthorized))
                        // Maps to the same Timeout as a socket timeout in onFailure, but there is
                        // no exception to attach as the cause.
                        code == 408 ->
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.Timeout(null))
                                )
                            )
                        else -> {
                            // Shadows the success body. string() reads the error body stream once
                            // and gives null when there is no error body.
                            val body = response.errorBody()?.string()
                            var parsedJson: JsonElement? = null
                            var message: String? = null
                            // Malformed text or JSON that is not an object makes these calls
                            // throw. The exception is caught below, message stays null, and the
                            // flow continues to the status and message checks.
                            try {
                                parsedJson = JsonParser.parseString(body)
                                message = parsedJson?.asJsonObject?.get("message")?.asString
                            } catch (t: Throwable) {
                                // Parse failures are recorded but do not abort the flow.
                                // parsedJson is cleared so InvalidResponse never carries a partly
                                // parsed value.
                                Firebase.crashlytics.recordException(t)
                                parsedJson = null
                            }

                            when {
                                // 5xx is checked before the message, so even a message that
                                // matches the unauthorized prefix becomes ServerError here, and
                                // message may be null.
                                code in 500..599 ->
                                    callback(
                                        Result.failure(
                                            NetworkServiceError.ServerError(body, message)
                                        )
                                    )
                                // A 4xx or other non-2xx code with no readable message lands here,
                                // as does a 2xx without a body.
                                message == null ->
                                    callback(
                                        Result.failure(
                                        NetworkServiceError.InvalidResponse(code, body, parsedJson, null)
                                    ))
                                // This is a case-insensitive prefix test. A non-5xx response whose
                                // message begins with the UNAUTHORIZED raw value, in any casing,
                                // is treated like a 401.
                                message.uppercase().startsWith(
                                    ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                                ) ->
                                    callback(
                                        Result.failure(AuthenticationError.Unauthorized)
                                    )
                                else ->
                                    callback(
                                        Result.failure(
                                            NetworkServiceError.InvalidResponse(
                                                code, body, parsedJson, message
                                            )
                                        )
                                    )
                            }
                        }
                    }
                }

                // Called when no HTTP response arrived. DNS and timeout failures get their own
                // ConnectionFailure, and everything else is wrapped as Failure.
                override fun onFailure(call: Call<List<TrainingDto>>, t: Throwable) {
                    when (t) {
                        is UnknownHostException -> {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.CannotResolveHost(t)
                                    )
                                )
                            )
                        }
                        is SocketTimeoutException -> {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.Timeout(t)
                                    )
                                )
                            )
                        }
                        else -> {
                            callback(Result.failure(NetworkServiceError.Failure(t)))
                        }
                    }
                }
            })


        }
    }
}
