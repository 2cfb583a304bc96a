/*
 * Links a backend-availability check to the finish-training request and turns the outcome into a
 * Result<Unit>. The class is itself a (Boolean) -> Unit, so an availability check calls it with
 * whether the backend can be reached. False fails at once; true enqueues the prepared Retrofit
 * call. Retrofit then calls onResponse, which sorts the HTTP status and error body into success or
 * a typed error, or onFailure, which sorts transport exceptions. Each path reaches the supplied
 * callback once.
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

class FinishTrainingAvailabilityCallback(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>
) : (Boolean) -> Unit {

    override fun invoke(state: Boolean) {
        // An unreachable backend is reported without sending anything, so the call is never
        // enqueued on this path.
        if (state.not()) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }

        call.enqueue(object : Callback<Unit> {
            override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                // The status comes from the raw response, so codes outside 2xx are still sorted.
                // Retrofit only fills the body on success.
                val responseCode = response.raw().code
                val responseBody = if (response.isSuccessful) response.body() else null

                // Branch order matters: any 2xx code succeeds first. 401 and 408 then map to fixed
                // errors before any error body is parsed.
                val result = when {
                    (Unit::class == Unit::class) && (responseCode in 200..299) -> {
                        Result.success(Unit)
                    }
                    responseBody != null && (responseCode in 200..299) -> {
                        Result.success(responseBody)
                    }
                    responseCode == 401 -> Result.failure(AuthenticationError.Unauthorized)
                    responseCode == 408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                    else -> {
                        // The error body can be consumed only once, so it is read here and the
                        // same string feeds both the stored text and the JSON parse.
                        val errorString = response.errorBody()?.string()
                        var errorMessage: String? = null
                        var errorJson: JsonElement? = null

                        // A null or non-JSON body, a non-object root or a non-string message
                        // throws. The exception is logged to Crashlytics and both values end up
                        // null, so the status alone decides. A missing message field simply yields
                        // null.
                        try {
                            errorJson = JsonParser.parseString(errorString)
                            errorMessage = errorJson?.asJsonObject?.get("message")?.asString
                        } catch (exception: Throwable) {
                            Firebase.crashlytics.recordException(exception)
                            errorJson = null
                            errorMessage = null
                        }

                        when {
                            // 5xx is checked before the message, so the server error keeps the raw
                            // body and any parsed message. For example, 503 with
                            // {"message":"down"} becomes ServerError(body, "down").
                            responseCode in 500..599 -> Result.failure(
                                NetworkServiceError.ServerError(errorString, errorMessage)
                            )
                            errorMessage != null -> {
                                // This is a case-insensitive prefix match, so a message starting
                                // with the UNAUTHORIZED value becomes an authentication error even
                                // when the status is not 401.
                                if (errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                    Result.failure(AuthenticationError.Unauthorized)
                                } else {
                                    callback(Result.failure(NetworkServiceError.InvalidResponse(
                                        responseCode,
                                        errorString,
                                        errorJson,
                                        errorMessage
                                    )))
                                    // Returning here skips the shared callback below, so this
                                    // response still produces one callback call.
                                    return
                                }
                            }
                            else -> Result.failure(NetworkServiceError.InvalidResponse(
                                responseCode,
                                errorString,
                                errorJson,
                                null
                            ))
                        }
                    }
                }

                callback(result)
            }

            override fun onFailure(call: Call<Unit>, t: Throwable) {
                // A DNS failure and a socket timeout get their own ConnectionFailure kinds; any
                // other throwable is wrapped as a generic Failure.
                when(t) {
                    is UnknownHostException -> callback(
                        Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t)))
                    )
                    is SocketTimeoutException -> callback(
                        Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
                    )
                    else -> callback(Result.failure(NetworkServiceError.Failure(t)))
                }
            }
        })
    }
}
