/*
 * Converts the add-repetitions HTTP outcome into a Result for the stored callback. onResponse
 * pairs the raw status code with the body, which it keeps only when the response is successful,
 * and maps it. A 2xx with a body succeeds, and 401 and 408 get fixed errors. Any other status
 * parses the error body as JSON to extract a message field. onFailure maps transport exceptions by
 * their type.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import okhttp3.ResponseBody
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class AddRepetitionsEnqueueCallback(
    val callback: (Result<Any>) -> Unit,
) : Callback<ResponseBody> {
    @Suppress("UNCHECKED_CAST", "IMPLICIT_CAST_TO_ANY")
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) = (response.raw())
        .code
        .let {
            (if (response.isSuccessful) response.body() else null) to it
        }
        .let { (value, code) ->
            when {
                // Endpoints without a body succeed on any 2xx status
                ResponseBody::class == Unit::class && code in 200..299 -> {
                    Result.success(Unit as ResponseBody)
                }
                value != null && code in 200..299 -> Result.success(value)
                code == 401 -> Result.failure(AuthenticationError.Unauthorized)
                code == 408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                else -> {
                    // string() consumes the error body stream, so the text is read once here and
                    // reused in each error value below.
                    val errorBody = response.errorBody()?.string()
                    var json: JsonElement? = null
                    var errorMessage: String? = null
                    try {
                        // A missing or non-JSON body, a non-object body, or a non-string message
                        // throws. The exception is recorded rather than failing the call, and
                        // errorMessage stays null.
                        json = JsonParser.parseString(errorBody)
                        errorMessage = json?.asJsonObject?.get("message")?.asString
                    } catch (exception: Throwable) {
                        Firebase.crashlytics.recordException(exception)
                        json = null
                    }
                    when {
                        // The 5xx check comes first, so a server error never maps to Unauthorized,
                        // even when its message starts that way.
                        code in 500..599 -> Result.failure(
                            NetworkServiceError.ServerError(
                                errorBody,
                                errorMessage
                            )
                        )
                        errorMessage == null -> Result.failure(
                            NetworkServiceError.InvalidResponse(
                                code,
                                errorBody,
                                json,
                                null
                            )
                        )
                        // This is a case-insensitive prefix match. For example, a 403 whose
                        // message starts with the UNAUTHORIZED raw value becomes the same error as
                        // a 401.
                        errorMessage.uppercase()
                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                            Result.failure(AuthenticationError.Unauthorized)
                        }
                        else -> {
                            val message = errorMessage.uppercase()
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    code,
                                    errorBody,
                                    json,
                                    errorMessage
                                )
                            )
                        }
                    }
                }
            }.run(callback)
        }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Only host-resolution and socket-timeout exceptions get specific connection errors. Every
        // other throwable is wrapped as a generic failure that keeps the cause.
        when (t) {
            is UnknownHostException -> {
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.CannotResolveHost(t)
                ).let { callback(Result.failure(it)) }
            }
            is SocketTimeoutException -> {
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(t)
                ).let { callback(Result.failure(it)) }
            }
            else -> { callback(Result.failure(NetworkServiceError.Failure(t))) }
        }
    }
}
