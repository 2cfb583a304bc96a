/*
 * Turns a Retrofit response for the exercise icons request into one Result passed to the callback.
 * onResponse maps the HTTP status and body to the icon list or a typed error, reading the error
 * body as JSON for a "message" field. onFailure maps transport exceptions to connection errors.
 * Each branch calls the callback once.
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
import java.net.HttpURLConnection.HTTP_CLIENT_TIMEOUT
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class IconsResponseCallback(
    private val callback: (Result<List<ExerciseIconDto>>) -> Unit,
) : Callback<List<ExerciseIconDto>> {
    override fun onResponse(call: Call<List<ExerciseIconDto>>, response: Response<List<ExerciseIconDto>>) {
        val code = response.raw().code
        // data is taken only when isSuccessful, so it is null for any error status and for a 2xx
        // response with no body.
        val data = if (response.isSuccessful) response.body() else null
        // A Unit result type needs no body, only a successful status code
        val result: Result<List<ExerciseIconDto>> = if (List::class == Unit::class && code in 200..299) {
            @Suppress("UNCHECKED_CAST")
            Result.success(Unit as List<ExerciseIconDto>)
        }
        else {
            // A 2xx without a body also lands here: for example, a 204 with an empty body reaches
            // the generic branch and is reported as InvalidResponse with code 204 and a null
            // message.
            if (data == null || code !in 200..299) {
                val errorCase = when (code) {
                    // 401 and 408 are classified by status alone, without reading the error body;
                    // the timeout has no cause because no exception was thrown.
                    HTTP_UNAUTHORIZED -> AuthenticationError.Unauthorized
                    HTTP_CLIENT_TIMEOUT -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                    else -> {
                        val errorString = response.errorBody()?.string()
                        var json: JsonElement? = null
                        var errorMessage: String? = null
                        // A missing or non-JSON body, or JSON that is not an object, throws here;
                        // the exception goes to Crashlytics and both values are reset to null, so
                        // classification carries on from the status code.
                        try {
                            json = JsonParser.parseString(errorString)
                            errorMessage = json?.asJsonObject?.get("message")?.asString
                        } catch (e: Throwable) {
                            Firebase.crashlytics.recordException(e)
                            json = null
                            errorMessage = null
                        }
                        // Any 5xx becomes ServerError with the raw body and the extracted message,
                        // whether or not a message was found.
                        when (code) {
                            in 500..599 -> NetworkServiceError.ServerError(errorString, errorMessage)
                            else ->
                                if (errorMessage != null) {
                                    val m = ErrorMessage.UNAUTHORIZED
                                    // A message that begins with ErrorMessage.UNAUTHORIZED's raw
                                    // value, compared case-insensitively, turns a non-5xx status
                                    // into Unauthorized.
                                    if (errorMessage.uppercase().startsWith(m.rawValue.uppercase())) {
                                        AuthenticationError.Unauthorized
                                    }
                                    else {
                                        // Other messages are reported here, and the return skips
                                        // the shared failure call below, so the callback fires
                                        // only once.
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.InvalidResponse(
                                                    code = code,
                                                    responseBody = errorString,
                                                    json = json,
                                                    message = errorMessage,
                                                ))
                                        )
                                        return
                                    }
                                }
                                else NetworkServiceError.InvalidResponse(
                                    code = code,
                                    responseBody = errorString,
                                    json = json,
                                    message = null,
                                )
                        }
                    }
                }
                callback(Result.failure(errorCase))
                return
            }
            Result.success(data)
        }
        callback(result)
    }

    /**
     * Runs when no HTTP response arrived; DNS failures and socket timeouts keep the exception as
     * the cause inside ConnectionError, and anything else is wrapped as Failure.
     */
    override fun onFailure(call: Call<List<ExerciseIconDto>>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            }
            is SocketTimeoutException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            }
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
