/*
 * Turns the Retrofit outcome of the exercise-tag request into one Result for the stored callback.
 * onResponse handles any HTTP reply: a 2xx reply with a body succeeds, while failures are sorted
 * by status code, with 401 and 408 decided without reading the body and other codes classified
 * from the JSON error body's "message" field. onFailure maps transport errors that produced no
 * reply.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseTag
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.Result
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callback used by the `tags` function when the call is enqueued.
 */
class TagsEnqueueCallback(
    private val callback: (Result<ExerciseTag>) -> Unit
): Callback<ExerciseTag> {
    override fun onResponse(call: Call<ExerciseTag>, response: Response<ExerciseTag>) {
        val code = response.raw().code
        // The body is only read on success, so any non-2xx reply leaves it null.
        val body = if (response.isSuccessful) response.body() else null

        // If the response is a `Unit`, return successfully if the status code is (2xx)
        if (ExerciseTag::class == Unit::class && code in 200..299) {
            callback(Result.success(Unit as ExerciseTag))
            return
        }

        // If the body is null or not successful, then the response was a failure.
        if (body == null || code !in 200..299) {
            // Assigned once by the branches below, except the branch that reports its own failure
            // and returns.
            val error: Throwable

            // Unauthorized status skips parsing the error body.
            if (code == 401) {
                error = AuthenticationError.Unauthorized
            } else {
                // Short circuit if the operation timed out
                if (code == 408) {
                    error = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                } else {
                    // The error body is read as a string once and that same text is passed to
                    // every error built below.
                    val rawBody = response.errorBody()?.string()
                    var element: JsonElement? = null
                    // A body that cannot be parsed leaves both the element and the message empty
                    val jsonObject: String? = try {
                        // Malformed JSON or a top-level value that is not an object throws here
                        // and is handled by the catch.
                        element = JsonParser.parseString(rawBody)
                        element?.asJsonObject?.get("message")?.asString
                    } catch (exception: Throwable) {
                        // A parse error is only recorded; the reply is still classified, with a
                        // null element and message.
                        Firebase.crashlytics.recordException(exception)
                        element = null
                        null
                    }

                    // Order matters: any 5xx becomes ServerError whatever its message, e.g. 503
                    // with {"message":"down"} gives ServerError(raw, "down"), and only non-5xx
                    // codes reach the message checks.
                    error = if (code in 500..599) {
                        NetworkServiceError.ServerError(rawBody, jsonObject)
                    } else if (jsonObject == null) {
                        // A non-5xx reply without a readable message keeps the parsed element, or
                        // null if parsing failed.
                        NetworkServiceError.InvalidResponse(code, rawBody, element, null)
                    } else if (jsonObject
                            .uppercase()
                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                    ) {
                        // A case-insensitive prefix test, so a 403 whose message begins with the
                        // UNAUTHORIZED raw value is treated like a 401.
                        AuthenticationError.Unauthorized
                    } else {
                        // Reported here with the message attached; the return skips the shared
                        // failure call below.
                        callback(Result.failure(
                            NetworkServiceError.InvalidResponse(code, rawBody, element, jsonObject)
                        ))
                        return
                    }
                }
            }

            callback(Result.failure(error))
        } else {
            callback(Result.success(body))
        }
    }

    override fun onFailure(call: Call<ExerciseTag>, t: Throwable) {
        callback(Result.failure(
            when (t) {
                is UnknownHostException -> {
                    NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                }
                is SocketTimeoutException -> {
                    // Unlike the 408 case above, this timeout keeps the causing exception.
                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                }
                else -> NetworkServiceError.Failure(t)
            }
        ))
    }
}
