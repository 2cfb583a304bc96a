/*
 * Turns the Retrofit outcome of a finish-training request into a Result for the callback:
 * onResponse maps HTTP statuses and error bodies to success or typed errors, and onFailure maps
 * transport exceptions. Status codes are checked first, so 2xx, 401 and 408 never read the error
 * body.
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
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import kotlin.Result
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FinishTrainingCallback(
    private val callback: (Result<Unit>) -> Unit,
) : Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val statusCode = response.raw().code
        // The body is read only for successful responses, and the error body is read separately
        // below.
        val body = if (response.isSuccessful) response.body() else null

        when {
            // Every status from 200 to 299 ends here with success whatever the body holds, so a
            // 204 with no content still succeeds.
            Unit::class == Unit::class && statusCode in 200..299 ->
                callback(Result.success(Unit))
            body != null && statusCode in 200..299 -> callback(Result.success(body))
            statusCode == 401 -> callback(Result.failure(AuthenticationError.Unauthorized))
            // A 408 arrives as a response rather than as an exception, so the timeout carries no
            // cause.
            statusCode == 408 -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
            else -> {
                // string() reads the error body, and the result is null when there is none.
                val errorBody = response.errorBody()?.string()
                var errorObject: JsonElement? = null
                // The error body may carry a JSON "message" field describing the failure.
                val errorMessage: String? = try {
                    errorObject = JsonParser.parseString(errorBody)
                    errorObject?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    Firebase.crashlytics.recordException(e)
                    errorObject = null
                    null
                }

                when {
                    // 5xx is tested before the message, so a server error stays ServerError even
                    // if its message begins with the unauthorized text.
                    statusCode in 500..599 -> callback(
                        Result.failure(
                            NetworkServiceError.ServerError(
                                errorBody,
                                errorMessage
                            )
                        )
                    )
                    errorMessage == null -> callback(
                        Result.failure(
                            NetworkServiceError.InvalidResponse(
                                statusCode,
                                errorBody,
                                errorObject,
                                null
                            )
                        )
                    )
                    // Both sides are uppercased with Locale.ROOT, so the case-insensitive prefix
                    // match doesn't depend on the device locale.
                    errorMessage.uppercase(Locale.ROOT)
                        .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)) ->
                        callback(Result.failure(AuthenticationError.Unauthorized))
                    else -> callback(
                        Result.failure(
                            NetworkServiceError.InvalidResponse(
                                statusCode,
                                errorBody,
                                errorObject,
                                errorMessage
                            )
                        )
                    )
                }
            }
        }
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        // Host lookup failures and socket timeouts keep their exception as the cause, and any
        // other throwable becomes a generic Failure.
        when (t) {
            is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
