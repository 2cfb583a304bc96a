/*
 * Maps the outcome of a retried finish-training call to a Result<Unit> for the callback, using the
 * same status and error-body rules as FinishTrainingResponseCallback. Any 2xx is success, and 401
 * and 408 are decided from the status alone. Other codes read and parse the error body once, and
 * transport exceptions go through onFailure. Each Retrofit callback invokes the given callback
 * once.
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

internal class FinishTrainingRetryResponseCallback(
    private val callback: (Result<Unit>) -> Unit
) : Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val code = response.raw().code
        // A Unit response has no body to read, so any 2xx status counts as success
        val result: Result<Unit> = if (Unit::class == Unit::class && code in 200..299) {
            Result.success(Unit)
        } else if (response.isSuccessful && response.body() != null && code in 200..299) {
            Result.success(response.body()!!)
        } else {
            if (code == 401) {
                Result.failure(AuthenticationError.Unauthorized)
            } else if (code == 408) {
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
            } else {
                // rawError is the only read of the one-shot error body, and it is passed unchanged
                // into whichever error gets built.
                val rawError: String? = response.errorBody()?.string()
                var errorMessage: String?
                var errorJson: JsonElement?
                try {
                    // Parse failures and non-object JSON are recorded to Crashlytics and
                    // swallowed, so an HTML error page still yields a Result, just with null
                    // errorJson and errorMessage.
                    errorJson = JsonParser.parseString(rawError)
                    errorMessage = errorJson?.asJsonObject?.get("message")?.asString
                } catch (exception: Throwable) {
                    Firebase.crashlytics.recordException(exception)
                    errorMessage = null
                    errorJson = null
                }
                // 5xx is checked before the message, so a server error never turns into
                // Unauthorized; for example, 503 with {"message":"x"} gives ServerError(rawError,
                // "x").
                if (code in 500..599) {
                    Result.failure(
                        NetworkServiceError.ServerError(
                            rawError,
                            errorMessage
                        )
                    )
                } else if (errorMessage == null) {
                    // With no message there is nothing to match, so the result is InvalidResponse
                    // carrying the status, the raw text and any parsed JSON; for example, 404 with
                    // {} parses to an object but gives a null message.
                    Result.failure(
                        NetworkServiceError.InvalidResponse(
                            code,
                            rawError,
                            errorJson,
                            null
                        )
                    )
                } else {
                    // Prefix match ignoring case, so a 403 whose message begins with the
                    // UNAUTHORIZED raw value becomes AuthenticationError.Unauthorized instead of
                    // InvalidResponse.
                    if (errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                        Result.failure(AuthenticationError.Unauthorized)
                    } else {
                        Result.failure(
                            NetworkServiceError.InvalidResponse(
                                code,
                                rawError,
                                errorJson,
                                errorMessage
                            )
                        )
                    }
                }
            }
        }
        callback(result)
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        if (t is UnknownHostException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
        } else {
            // Returns right after reporting the timeout, so the generic Failure below is not sent
            // as well.
            if (t is SocketTimeoutException) {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
                return
            }
            callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
