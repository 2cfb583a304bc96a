/*
 * Turns the outcome of a Retrofit request for an ExerciseTag into a Result and passes it to the
 * callback. onResponse handles HTTP replies: a 2xx reply with a body succeeds, and any other reply
 * becomes an error chosen by status code and, where needed, by the error body's JSON "message"
 * field. onFailure handles requests that got no HTTP reply at all, mapping host-lookup and timeout
 * exceptions to connection errors. Each path invokes the callback once.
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

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExerciseTagCallback(
    private val callback: (Result<ExerciseTag>) -> Unit
): Callback<ExerciseTag> {

    override fun onResponse(
        call: Call<ExerciseTag>,
        response: Response<ExerciseTag>
    )  {
        val code = response.raw().code
        // The body is read only for successful replies, so a 2xx reply with a null body falls
        // through to the error mapping below instead of succeeding.
        val body: ExerciseTag? = if (response.isSuccessful) response.body() else null

        when {
            ExerciseTag::class == Unit::class && code in 200..299 ->
                callback(Result.success(Unit as ExerciseTag))
            body != null && code in 200..299 ->
                callback(Result.success(body))
            else -> {
                callback(Result.failure(
                    when (code) {
                        401 -> AuthenticationError.Unauthorized
                        408 ->
                            NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                        else -> {
                            // The error body is read once and reused for parsing and for the error
                            // objects. Classification then goes in order: 5xx, then a missing
                            // message, then the message text. For example, a 503 reply with
                            // {"message":"down"} yields ServerError with "down", while a 400 reply
                            // with a plain-text body yields InvalidResponse with null JSON and a
                            // null message.
                            val errorBodyStr = response.errorBody()?.string()
                            var errorJson: JsonElement? = null
                            var errorMsg: String? = null
                            // A body that is not a JSON object, or a "message" that is not a
                            // primitive, throws here. The error is reported to Crashlytics and
                            // both values reset to null, so the reply is classified as a 5xx error
                            // or an InvalidResponse.
                            try {
                                errorJson = JsonParser.parseString(errorBodyStr)
                                val errorJsonAsJsonObj = errorJson?.asJsonObject
                                errorMsg = errorJsonAsJsonObj?.get("message")?.asString
                            } catch (e: Throwable) {
                                Firebase.crashlytics.recordException(e)
                                errorJson = null
                                errorMsg = null
                            }
                            when {
                                (code in 500..599) ->
                                    NetworkServiceError.ServerError(
                                        errorBodyStr,
                                        errorMsg
                                    )
                                (errorMsg == null) ->
                                    NetworkServiceError.InvalidResponse(
                                        code,
                                        errorBodyStr,
                                        errorJson,
                                        null
                                    )
                                else -> errorMsg.let {
                                    // A message that starts with the UNAUTHORIZED raw value is
                                    // matched case-insensitively and becomes Unauthorized.
                                    return@let if (errorMsg.uppercase()
                                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                                    ) {
                                        AuthenticationError.Unauthorized
                                    } else {
                                        // This branch invokes the callback itself, and the
                                        // non-local return that follows skips the outer callback,
                                        // so the callback still fires only once.
                                        callback(Result.failure(
                                            NetworkServiceError.InvalidResponse(
                                                code,
                                                errorBodyStr,
                                                errorJson,
                                                errorMsg
                                            )
                                        ))
                                        return
                                    }
                                } as Throwable
                            }
                        }
                    }
                ))
            }
        }
    }

    /**
     * A host-lookup failure and a socket timeout each become a ConnectionError, and any other
     * throwable is wrapped in Failure.
     */
    override fun onFailure(call: Call<ExerciseTag>, t: Throwable) {
        callback(Result.failure(when (t) {
            is UnknownHostException ->
                NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
            is SocketTimeoutException ->
                NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
            else ->
                NetworkServiceError.Failure(t)
        }))
    }
}
