/*
 * Turns the Retrofit outcome of a muscles request into a single Result for the caller's callback.
 * A response with a body and a 2xx status succeeds. Any other response becomes a typed error
 * chosen from the status code and, when present, the "message" field of the JSON error body.
 * Transport failures are mapped by exception type to connection errors or a general failure.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseMuscle
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MusclesResponseCallback(
    private val callback: (Result<List<ExerciseMuscle>>) -> Unit
) : Callback<List<ExerciseMuscle>> {

    override fun onResponse(call: Call<List<ExerciseMuscle>>, response: Response<List<ExerciseMuscle>>) {
        // The status is read from the raw HTTP response, and a body is only taken when Retrofit
        // reports success, so a 2xx response without a body is treated as an error.
        val status = response.raw().code
        val body = if (response.isSuccessful) response.body() else null

        val result = when {
            List::class == Unit::class && status in 200..299 -> {
                Result.success(Unit as List<ExerciseMuscle>)
            }
            body != null && status in 200..299 -> Result.success(body)
            else -> {
                // 401 and 408 are decided by status alone, and the error body is not read for
                // them.
                val error: Throwable = when (status) {
                    401 -> AuthenticationError.Unauthorized
                    408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                    else -> {
                        val errorJson = response.errorBody()?.string()
                        var errorJsonElement: JsonElement? = null
                        var errorJsonRawValue: String? = null
                        // If the error body is not JSON or has no string "message", the failure is
                        // recorded in Crashlytics and both values are reset to null, so the cases
                        // below still run.
                        try {
                            errorJsonElement = JsonParser.parseString(errorJson)
                            errorJsonRawValue = errorJsonElement
                                ?.asJsonObject
                                ?.get("message")
                                ?.asString
                        } catch (error: Throwable) {
                            Firebase.crashlytics.recordException(error)
                            errorJsonElement = null
                            errorJsonRawValue = null
                        }

                        when {
                            // Server errors are checked before the message, so a 503 whose message
                            // would otherwise mean unauthorized still becomes ServerError with the
                            // raw body.
                            status in 500..599 -> NetworkServiceError.ServerError(
                                rawValue = errorJson,
                                messageRawValue = errorJsonRawValue
                            )
                            // For example, a 404 whose body has no message gives InvalidResponse
                            // with statusCode 404 and the parsed JSON, if any.
                            errorJsonRawValue == null -> NetworkServiceError.InvalidResponse(
                                statusCode = status,
                                rawValue = errorJson,
                                json = errorJsonElement,
                                messageRawValue = null
                            )
                            // The comparison ignores case: a message that begins with the
                            // UNAUTHORIZED text in any letter case is treated as an authentication
                            // error.
                            errorJsonRawValue.uppercase(Locale.ROOT)
                                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)) ->
                                AuthenticationError.Unauthorized
                            else -> {
                                // This returns straight away, so the shared callback call at the
                                // end of the method is skipped and the caller still receives only
                                // one result.
                                return callback(Result.failure(NetworkServiceError.InvalidResponse(
                                    statusCode = status,
                                    rawValue = errorJson,
                                    json = errorJsonElement,
                                    messageRawValue = errorJsonRawValue
                                )))
                            }
                        }
                    }
                }
                Result.failure(error)
            }
        }

        callback(result)
    }

    override fun onFailure(call: Call<List<ExerciseMuscle>>, t: Throwable) {
        // Host lookup failures and socket timeouts keep the original exception as the underlying
        // cause; every other exception becomes a general Failure.
        when (t) {
            is UnknownHostException -> {
                val error = NetworkServiceError.ConnectionError(
                    ConnectionFailure.CannotResolveHost(
                        underlying = t
                    )
                )

                callback(Result.failure(error))
            }
            is SocketTimeoutException -> {
                val error = NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(
                        underlying = t
                    )
                )

                callback(Result.failure(error))
            }
            else -> {
                val error = NetworkServiceError.Failure(
                    underlying = t
                )

                callback(Result.failure(error))
            }
        }
    }
}
