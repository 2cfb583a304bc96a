/*
 * Turns a backend availability result into the icon-list outcome. When the backend is unreachable
 * it fails at once; otherwise it enqueues the given Retrofit call and sends the response or
 * transport failure to the callback. processIconResponse is shared with the token-refresh handler,
 * so both paths report the same error types.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseIconDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

/**
 * Description: Completion handler invoked with the backend availability result;
 *              enqueues the icons call when available, otherwise reports the backend as unreachable.
 */
internal class IconsRetryAvailabilityHandler(
    private val callback: (Result<List<ExerciseIconDto>>) -> Unit,
    private val call: Call<List<ExerciseIconDto>>
) : Function1<Boolean, Unit> {
    override fun invoke(available: Boolean) {
        // The call is enqueued only when the backend is available, so each invocation produces one
        // result either way.
        if (!available) {
            val connectionError = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            callback(Result.failure(connectionError))
        } else {
            call.enqueue(object : Callback<List<ExerciseIconDto>> {
                override fun onResponse(call: Call<List<ExerciseIconDto>>, response: Response<List<ExerciseIconDto>>) {
                    callback(processIconResponse(response))
                }
                override fun onFailure(call: Call<List<ExerciseIconDto>>, t: Throwable) {
                    // Transport failures are sorted by exception type: an unresolvable host and a
                    // socket timeout become connection errors that keep the cause, and anything
                    // else becomes a generic failure.
                    callback(Result.failure(when (t) {
                        is UnknownHostException -> NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                        is SocketTimeoutException -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                        else -> NetworkServiceError.Failure(t)
                    }))
                }
            })
        }
    }
}

/**
 * Maps an icons response to a result: the body on a 2xx with content, otherwise an error
 * derived from the status code and the "message" field of the error body.
 */
internal fun processIconResponse(response: Response<List<ExerciseIconDto>>): Result<List<ExerciseIconDto>> {
    val code = response.raw().code
    // A 2xx with no body, such as a 204, skips the early return and falls through to the error
    // mapping, ending as InvalidResponse.
    val body = if (response.isSuccessful) response.body() else null
    if (body != null && code in 200..299) {
        return Result.success(body)
    }
    return when (code) {
        401 -> Result.failure(AuthenticationError.Unauthorized)
        408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
        else -> {
            val errorBody = response.errorBody()?.string()
            var json: JsonElement?
            var message: String?
            try {
                // A missing body or one that is not a JSON object makes parseString or
                // asJsonObject throw; the catch records it and leaves json and message null, so
                // mapping still finishes.
                json = JsonParser.parseString(errorBody)
                message = json?.asJsonObject?.get("message")?.asString
            } catch (parseError: Throwable) {
                Firebase.crashlytics.recordException(parseError)
                json = null
                message = null
            }
            when {
                // Order matters here: any 5xx becomes ServerError even if its message would match
                // UNAUTHORIZED below.
                code in 500..599 -> Result.failure(NetworkServiceError.ServerError(errorBody, message))
                message == null -> Result.failure(NetworkServiceError.InvalidResponse(code, errorBody, json, null))
                // For example, a 403 whose message starts with the UNAUTHORIZED raw value, in any
                // letter case, becomes Unauthorized.
                message.uppercase(Locale.ROOT).startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)) ->
                    Result.failure(AuthenticationError.Unauthorized)
                else -> Result.failure(NetworkServiceError.InvalidResponse(code, errorBody, json, message))
            }
        }
    }
}
