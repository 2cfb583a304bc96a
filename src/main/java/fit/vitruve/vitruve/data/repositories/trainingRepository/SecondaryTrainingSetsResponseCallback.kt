/*
 * Maps the reply to a training-sets update into a Result<Unit> for callback, and
 * SecondaryTrainingSetsAvailabilityCallback attaches it when it enqueues the call. Retrofit calls
 * onResponse for any HTTP status and onFailure when the request produced no response. A 2xx status
 * means success; other outcomes become AuthenticationError or NetworkServiceError values, decided
 * by status code, the JSON "message" of the error body, or the exception type.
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
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callback for handling responses from sending training sets to the server.
 *
 * This callback processes the server response and invokes a callback with the result of the operation,
 * indicating success or failure. It also handles various error scenarios, such as network issues,
 * unauthorized access, and server errors.
 *
 * @property callback A lambda function to invoke with the result of the operation (success or failure).
 */
class SecondaryTrainingSetsResponseCallback(
    private val callback: (Result<Unit>) -> Unit
) : Callback<Unit?> {
    override fun onResponse(call: Call<Unit?>, response: Response<Unit?>) {
        val data = if (response.isSuccessful) {
            response.body()
        } else {
            null
        }

        val code = response.raw().code

        // Every status from 200 to 299 ends here with Result.success(Unit), whether or not a body
        // was returned.
        if (Unit::class == Unit::class && code in 200..299) {
            callback(Result.success(Unit))
            return
        }

        if (data != null && code in 200..299) {
            callback(Result.success(data))
        } else if (code == 401) {
            callback(Result.failure(AuthenticationError.Unauthorized))
        } else if (code == 408) {
            // There is no throwable behind a 408, so Timeout gets null, whereas onFailure passes
            // the SocketTimeoutException along.
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
        } else {
            // The error body stream is consumable only once, so its text is captured a single time
            // for all the failure values below.
            val errorRawValue = response.errorBody()?.string()
            var errorBody: JsonElement? = null
            val errorMessage: String? = try {
                // A null text, or text that is not a JSON object, lands in the catch. For example,
                // a 409 with body oops yields InvalidResponse(409, "oops", null, null), while {}
                // yields the parsed object and a null message.
                errorBody = JsonParser.parseString(errorRawValue)
                errorBody?.asJsonObject?.get("message")?.asString
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)
                // asJsonObject can throw after parseString already set errorBody, so it is reset
                // to keep that value out of InvalidResponse.
                errorBody = null
                null
            }

            // The 5xx range wins over any message check, so a 503 with {"message":"down"} gives
            // ServerError(raw text, "down").
            if (code in 500..599) {
                callback(Result.failure(NetworkServiceError.ServerError(errorRawValue, errorMessage)))
            } else if (errorMessage == null) {
                callback(
                    Result.failure(
                        NetworkServiceError.InvalidResponse(
                            code,
                            errorRawValue,
                            errorBody,
                            null
                        )
                    )
                )
            } else {
                // The comparison is a prefix match on uppercased text, so letter case in the
                // server message does not matter.
                if (errorMessage.uppercase()
                        .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                ) {
                    callback(Result.failure(AuthenticationError.Unauthorized))
                } else {
                    callback(
                        Result.failure(
                            NetworkServiceError.InvalidResponse(
                                code,
                                errorRawValue,
                                errorBody,
                                errorMessage
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * Reached only without an HTTP response. Host lookup failures and socket timeouts become
     * connection errors carrying the exception, and any other throwable is wrapped in Failure.
     */
    override fun onFailure(call: Call<Unit?>, t: Throwable) {
        when (t) {
            is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
