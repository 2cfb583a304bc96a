/*
 * Turns the outcome of a tags request into one Result for the callback. onResponse first accepts a
 * 2xx response with a body, then checks the status codes 401 and 408. After that it reads the
 * error body as JSON, takes its "message" field, and chooses between ServerError, InvalidResponse
 * and Unauthorized by status range and message text. onFailure maps transport exceptions to
 * connection errors. Every path calls the callback once.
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

class TagsResponseCallback(val callback: (Result<ExerciseTag>) -> Unit) :
    Callback<ExerciseTag> {
    override fun onResponse(call: Call<ExerciseTag>, response: Response<ExerciseTag>) {
        val rawResp = response.raw()
        val respCode = rawResp.code
        // The body is read only when Retrofit reports success. A 2xx response with a null body is
        // not a success here and falls into the error-body branch.
        val tags = if (response.isSuccessful) {
            response.body()
        } else null
        val result = if (ExerciseTag::class == Unit::class && respCode in 200..299) {
            @Suppress("UNCHECKED_CAST")
            Result.success(Unit as ExerciseTag)
        } else if (tags != null && respCode in 200..299) {
            Result.success(tags)
        } else if (respCode == 401) {
            // A 401 is decided by status code alone, before the error body is read.
            Result.failure(AuthenticationError.Unauthorized)
        } else if (respCode == 408) {
            // A 408 carries no exception, unlike the timeout raised in onFailure.
            Result.failure(
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(null)
                )
            )
        } else {
            // The error body is read into a string once and reused for both parsing and the error
            // objects, because an OkHttp body can be consumed only once.
            val errorMsg = response.errorBody()?.string()
            // A body that is not JSON, or whose message is not an object field holding a string,
            // is recorded to Crashlytics and gives null to null. The later branches then treat the
            // message as missing.
            val (parsedError, rawMsg) = try {
                JsonParser
                    .parseString(errorMsg)
                    .let { it to it?.asJsonObject?.get("message")?.asString }
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)
                null to null
            }
            // The 5xx check comes before the message checks, so a server error stays ServerError
            // even when its message would mean unauthorized.
            if (respCode in 500..599) {
                Result.failure(
                    NetworkServiceError.ServerError(
                        errorMsg, rawMsg
                    )
                )
            } else if (rawMsg == null) {
                // For example, a 404 whose body has no "message" field ends here with the raw text
                // and parsed tree but no message.
                Result.failure(
                    NetworkServiceError.InvalidResponse(
                        respCode, errorMsg, parsedError, null
                    )
                )
            } else if (rawMsg.uppercase()
                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
            ) {
                // Matching ignores case and needs only a prefix, so a 403 whose message begins
                // with the UNAUTHORIZED raw value becomes Unauthorized.
                Result.failure(AuthenticationError.Unauthorized)
            } else {
                Result.failure(
                    NetworkServiceError.InvalidResponse(
                        respCode, errorMsg, parsedError, rawMsg
                    )
                )
            }
        }

        callback(result)
    }

    override fun onFailure(call: Call<ExerciseTag>, t: Throwable) {
        // An unresolved host and a socket timeout get their own ConnectionFailure cases with the
        // cause attached. Any other throwable is wrapped as a generic Failure.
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
