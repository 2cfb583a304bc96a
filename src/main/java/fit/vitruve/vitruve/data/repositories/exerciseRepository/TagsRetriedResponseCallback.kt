/*
 * Maps the response to a tags request into a Result for the callback, using the same
 * classification as TagsResponseCallback. Success needs a 2xx status and a non-null body. A 401 or
 * 408 status is decided without reading the error body. Any other response has its error body
 * parsed as JSON for a "message" string. The 5xx range then gives ServerError, a missing message
 * gives InvalidResponse, and a message starting with the UNAUTHORIZED value gives Unauthorized.
 * Transport failures in onFailure become CannotResolveHost, Timeout or a wrapped Failure.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseTag
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TagsRetriedResponseCallback(val callback: (Result<ExerciseTag>) -> Unit) :
    Callback<ExerciseTag> {
    override fun onResponse(
        call: Call<ExerciseTag>,
        response: Response<ExerciseTag>
    ) {
        val rawResp = response.raw()
        val respCode = rawResp.code
        // Only a successful response's body counts, so an error status with a body never reaches
        // the success branch.
        val tags = if (response.isSuccessful) {
            response.body()
        } else null
        val result = if (ExerciseTag::class == Unit::class && respCode in 200..299) {
            @Suppress("UNCHECKED_CAST")
            Result.success(Unit as ExerciseTag)
        } else if (tags != null && respCode in 200..299) {
            Result.success(tags)
        } else if (respCode == 401) {
            // Status 401 short-circuits, and its error body stays unread.
            Result.failure(AuthenticationError.Unauthorized)
        } else if (respCode == 408) {
            // The timeout here has no cause because it comes from the status code, not from an
            // exception.
            Result.failure(
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(null)
                )
            )
        } else {
            // Read once: later reads of an OkHttp response body return nothing, so this string
            // serves both the parse and the returned error.
            val errorMsg = response.errorBody()?.string()
            // Any parse or type failure, such as plain text or a numeric message, is recorded and
            // turns both values into null.
            val (parsedError, rawMsg) = try {
                JsonParser
                    .parseString(errorMsg)
                    .let { it to it?.asJsonObject?.get("message")?.asString }
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)
                null to null
            }
            // 5xx is classified before the message is examined, so the message only enriches the
            // ServerError.
            if (respCode in 500..599) {
                Result.failure(
                    NetworkServiceError.ServerError(
                        errorMsg, rawMsg
                    )
                )
            } else if (rawMsg == null) {
                // Without a parseable message, the status, raw text and any parsed tree are kept
                // for the caller.
                Result.failure(
                    NetworkServiceError.InvalidResponse(
                        respCode, errorMsg, parsedError, null
                    )
                )
            } else if (rawMsg.uppercase()
                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
            ) {
                // Case-insensitive prefix test. For example, a 400 whose message begins with the
                // UNAUTHORIZED raw value in lower case still maps here.
                Result.failure(AuthenticationError.Unauthorized)
            } else {
                Result.failure(
                    NetworkServiceError.InvalidResponse(
                        respCode, errorMsg, parsedError, rawMsg
                    )
                )
            }
        }

        // Each branch above produces exactly one Result, so the callback fires once per response.
        callback(result)
    }

    override fun onFailure(call: Call<ExerciseTag>, t: Throwable) {
        // A DNS failure and a socket timeout keep their exception inside a ConnectionError, and
        // anything else becomes NetworkServiceError.Failure.
        if (t is UnknownHostException) {
            val error = NetworkServiceError.ConnectionError(
                ConnectionFailure.CannotResolveHost(t)
            )
            callback(Result.failure(error))
        } else if (t is SocketTimeoutException) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(t)
                    )
                )
            )
        } else {
            callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
