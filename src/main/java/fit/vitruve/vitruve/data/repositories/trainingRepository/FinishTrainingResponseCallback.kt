/*
 * Turns the asynchronous outcome of the finish-training call into a Result<Unit> and hands it to
 * the callback once per Retrofit callback. onResponse classifies by HTTP status first, then by the
 * parsed error body, while onFailure classifies transport exceptions. Authentication problems
 * become AuthenticationError.Unauthorized, and everything else becomes a NetworkServiceError
 * variant.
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

internal class FinishTrainingResponseCallback(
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
            // 401 and 408 are mapped before the error body is touched, so for them the body is
            // never read or parsed.
            if (code == 401) {
                Result.failure(AuthenticationError.Unauthorized)
            } else if (code == 408) {
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
            } else {
                // The error body stream can be read only once, so its text is kept in rawError and
                // reused both for parsing and inside the error objects built below.
                val rawError: String? = response.errorBody()?.string()
                var errorMessage: String?
                var errorJson: JsonElement?
                try {
                    // An unparseable body, or JSON that is not an object, lands in the catch and
                    // leaves both values null; a JSON object without a message field leaves only
                    // errorMessage null.
                    errorJson = JsonParser.parseString(rawError)
                    errorMessage = errorJson?.asJsonObject?.get("message")?.asString
                } catch (exception: Throwable) {
                    Firebase.crashlytics.recordException(exception)
                    errorMessage = null
                    errorJson = null
                }
                // Any 5xx status becomes ServerError whatever the body says, so the
                // unauthorized-message check below applies only to the remaining non-2xx codes,
                // such as 4xx.
                if (code in 500..599) {
                    Result.failure(
                        NetworkServiceError.ServerError(
                            rawError,
                            errorMessage
                        )
                    )
                } else if (errorMessage != null) {
                    // Case-insensitive prefix match: for example, a 403 whose message starts with
                    // the UNAUTHORIZED raw value, in any casing, is treated as an authentication
                    // error rather than InvalidResponse.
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
                } else {
                    Result.failure(
                        NetworkServiceError.InvalidResponse(
                            code,
                            rawError,
                            errorJson,
                            null
                        )
                    )
                }
            }
        }
        callback(result)
    }

    /**
     * Transport failures come with no HTTP response: host lookup errors and socket timeouts each
     * get their own ConnectionFailure, and any other throwable is wrapped as Failure.
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) {
        if (t is UnknownHostException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
        } else if (t is SocketTimeoutException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
        } else {
            callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
