/*
 * Converts the asynchronous Retrofit outcome of a request that has no response body into a
 * Result<Unit> for one callback. onResponse classifies the result by HTTP status: 2xx succeeds,
 * and 401 and 408 map directly. For any other status, the error body is parsed as JSON, and its
 * "message" field decides between server, authentication and invalid-response errors. onFailure
 * covers requests that produced no HTTP response. Every path invokes the callback exactly once.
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

class RetryTrainingSetsCallback(private val callback: (Result<Unit>) -> Unit) : Callback<Unit> {

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val rawResponse = response.raw()
        val code = rawResponse.code
        val body = if (response.isSuccessful) response.body() else null

        val finalResult: Result<Unit> = when {
            // The class comparison is always true, so any status from 200 to 299 yields
            // success(Unit) whatever the body holds; a 204 with no content, for example, succeeds.
            Unit::class == Unit::class && code in 200..299 -> Result.success(Unit)
            body != null && code in 200..299 -> Result.success(body)
            else -> {
                when (code) {
                    // 401 and 408 are mapped before the error body is touched, so their bodies are
                    // never read or parsed.
                    401 -> {
                        Result.failure(AuthenticationError.Unauthorized)
                    }

                    408 -> {
                        Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                    }

                    else -> {
                        // string() consumes the error body, so it is read once here, and the same
                        // text serves both for parsing and for the error values.
                        val jsonStr = response.errorBody()?.string()

                        var errorMessageStr: String? = null
                        var jsonObj: JsonElement? = null;
                        // If the body is not JSON, or is JSON but not an object (asJsonObject
                        // throws, for example on an array), the exception is recorded to
                        // Crashlytics and both values are left null, so classification still
                        // continues.
                        try {
                            jsonObj = JsonParser.parseString(jsonStr)
                            errorMessageStr = jsonObj.asJsonObject["message"]?.asString
                        } catch (e: Throwable) {
                            Firebase.crashlytics.recordException(e)
                            jsonObj = null
                            errorMessageStr = null
                        }

                        // Every 5xx becomes ServerError whatever the message says. For example,
                        // 503 with {"message":"down"} gives ServerError(jsonStr, "down").
                        if (code in 500..599) {
                            Result.failure(NetworkServiceError.ServerError(jsonStr, errorMessageStr))
                        } else {
                            if (errorMessageStr != null) {
                                // This is a case-insensitive prefix match. A 403 whose message
                                // starts with the UNAUTHORIZED raw value, in any casing, becomes
                                // Unauthorized.
                                if (errorMessageStr.uppercase().startsWith(
                                        ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                                    )
                                ) {
                                    Result.failure(AuthenticationError.Unauthorized)
                                } else {
                                    callback(
                                        Result.failure(
                                            NetworkServiceError.InvalidResponse(
                                                code,
                                                jsonStr,
                                                jsonObj,
                                                errorMessageStr
                                            )
                                        )
                                    )
                                    // The callback has already been invoked in this branch, so
                                    // returning skips the final callback call and prevents a
                                    // second delivery.
                                    return
                                }
                            } else {
                                // A non-5xx response with no usable message yields InvalidResponse
                                // with a null message. For example, 400 with {"error":1} keeps the
                                // parsed object but passes null.
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        code,
                                        jsonStr,
                                        jsonObj,
                                        null
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }

        callback(finalResult)
    }

    /**
     * Runs when no HTTP response arrived. DNS failures and socket timeouts get their own
     * ConnectionFailure kinds, and any other throwable is wrapped as a generic Failure.
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) {
        if (t is UnknownHostException)
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
        else if (t is SocketTimeoutException)
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
        else
            callback(
                Result.failure(
                    NetworkServiceError.Failure(
                        t
                    )
                )
            )
    }
}
