/*
 * Continues a backend availability check for one exercise request. Given the check's boolean, it
 * either fails at once or enqueues the Retrofit call and turns the outcome into a
 * Result<ExerciseDto> for the caller's callback. HTTP responses are sorted by status code into
 * success, authentication, timeout, server or invalid-response errors, and the error body is
 * parsed as JSON to pull out a message field. Transport exceptions are mapped separately in
 * onFailure. The call must not have been run already, because a Retrofit call can be executed only
 * once.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements the (Boolean) -> Unit function type so an instance can be passed wherever an
 * availability callback is expected.
 */
class ExerciseInlineAvailabilityCheck(val callback: (Result<ExerciseDto>) -> Unit, val call: Call<ExerciseDto>) : (Boolean) -> Unit{
    override fun invoke(isAvailable: Boolean) {
        // An unreachable backend means the call is never enqueued; the return stops the request
        // from going out anyway.
        if (!isAvailable) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
            return
        }
        call.enqueue(
            object : Callback<ExerciseDto> {
                override fun onResponse(
                    call: Call<ExerciseDto>,
                    response: Response<ExerciseDto>
                ) {
                    val raw = response.raw()
                    val statusCode = raw.code
                    // The body is read only for successful responses; for error statuses it stays
                    // null and the error body is used instead.
                    val body = if (response.isSuccessful) response.body() else null
                    // Applies only when the response type is Unit, where a 2xx with no body still
                    // counts as success. Otherwise a 2xx needs a body: a 204 with none falls
                    // through to the when, is neither 401, 408 nor 5xx, has no message, and ends
                    // as InvalidResponse with statusCode 204.
                    if (ExerciseDto::class == Unit::class && statusCode in 200..299) {
                        @Suppress("UNCHECKED_CAST")
                        callback(
                            Result.success(Unit as ExerciseDto)
                        )
                    } else if (body != null && statusCode in 200..299) {
                        callback(Result.success(body))
                    } else {
                        when (statusCode) {
                            401 -> callback(Result.failure(AuthenticationError.Unauthorized))

                            // A 408 is the server's own timeout status, so there is no throwable
                            // to attach, unlike the socket timeout in onFailure.
                            408 -> callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.Timeout(null)
                                    )
                                )
                            )

                            else -> {
                                val bodyString = response.errorBody()?.string()
                                var message: String? = null
                                var jsonElement: JsonElement? = null

                                // Parse failures are recorded, not rethrown. For example, a body
                                // of [1] parses to an array, asJsonObject then throws, jsonElement
                                // is reset to null and message stays null, so the result is
                                // InvalidResponse with neither.
                                runCatching {
                                    jsonElement = JsonParser.parseString(bodyString)
                                    message =
                                        jsonElement?.asJsonObject?.get("message")?.asString
                                }.onFailure { throwable ->
                                    Firebase.crashlytics.recordException(throwable)
                                    jsonElement = null
                                }

                                // 5xx is checked before the message, so a 503 whose message begins
                                // with the unauthorized text still yields ServerError, not
                                // Unauthorized.
                                val serviceError = if (statusCode in 500..599) {
                                    NetworkServiceError.ServerError(
                                        bodyString,
                                        message
                                    )
                                } else if (message != null) {
                                    // The prefix match ignores case; on a match the return leaves
                                    // onResponse before the final callback, so the callback still
                                    // fires only once.
                                    if (message!!.uppercase()
                                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                                    ) {
                                        callback(Result.failure(AuthenticationError.Unauthorized))
                                        return
                                    }
                                    NetworkServiceError.InvalidResponse(
                                        statusCode,
                                        bodyString,
                                        jsonElement,
                                        message
                                    )
                                } else {
                                    NetworkServiceError.InvalidResponse(
                                        statusCode,
                                        bodyString,
                                        jsonElement,
                                        null
                                    )
                                }

                                callback(Result.failure(serviceError))
                            }
                        }
                    }
                }

                // Covers failures with no HTTP response: unresolved hosts and socket timeouts get
                // specific connection errors, and any other throwable is wrapped as a generic
                // Failure.
                override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
                    if (t is UnknownHostException) {
                        callback(
                            Result.failure<ExerciseDto>(
                                NetworkServiceError.ConnectionError(
                                    ConnectionFailure.CannotResolveHost(t)
                                )
                            )
                        )
                    } else if (t is SocketTimeoutException) {
                        callback(
                            Result.failure<ExerciseDto>(
                                NetworkServiceError.ConnectionError(
                                    ConnectionFailure.Timeout(t)
                                )
                            )
                        )
                    } else {
                        callback(Result.failure<ExerciseDto>(NetworkServiceError.Failure(t)))
                    }
                }
            })
    }

}
