package fit.vitruve.vitruve.data.repositories.exerciseRepository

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
 * Callback for handling the response from the server when calling the delete user exercise API.
 */
class DeleteUserExerciseResponseCallback(
    private val callback: (Result<Unit>) -> Unit,
) : Callback<Unit> {

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val finalCallback = callback
        // The status is read from the raw OkHttp response.
        val statusCode = response.raw().code

        // Any 2xx counts as success and the body is ignored. For example, both 200 and 204 give
        // Result.success(Unit).
        if (statusCode in 200..299) {
            // The response type is Unit, so a successful status is enough
            finalCallback(Result.success(Unit))
            return
        }

        // If the server returned an unsuccessful status code, we handle errors here
        when (statusCode) {
            // A 401 is mapped to Unauthorized without reading the error body.
            401 -> finalCallback(Result.failure(AuthenticationError.Unauthorized))
            // A 408 has no throwable behind it, so the Timeout has a null cause.
            408 -> finalCallback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(null)
                    )
                )
            )

            else -> {
                // Attempt to parse the error body if available
                val errorString = response.errorBody()?.string()
                var errorElement: JsonElement? = null
                var errorMessage: String? = null

                // If the body is missing, is not JSON, or is not an object, the failure is
                // reported and the code continues with no parsed message.
                try {
                    errorElement = JsonParser.parseString(errorString)
                    // A missing "message" key gives null instead of throwing.
                    errorMessage = errorElement.asJsonObject["message"]?.asString
                } catch (error: Throwable) {
                    // Report the error if JSON parsing fails
                    Firebase.crashlytics.recordException(error)
                    // This clears an element that parsed but was not an object, so callers never
                    // receive a partially read body.
                    errorElement = null
                }

                // Any 5xx becomes ServerError whether or not a message was found.
                when (statusCode) {
                    in 500..599 -> finalCallback(
                        Result.failure(
                            NetworkServiceError.ServerError(
                                errorString,
                                errorMessage
                            )
                        )
                    )

                    else -> {
                        // This covers every remaining non-2xx status, including 3xx and 4xx codes
                        // other than 401 and 408.
                        if (errorMessage == null) {
                            finalCallback(
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        statusCode,
                                        errorString,
                                        errorElement,
                                        null,
                                    )
                                )
                            )
                        }

                        // If a specific error message is returned by the server, handle it accordingly
                        else if (errorMessage.uppercase()
                                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                        ) {
                            // The message is matched by a case-insensitive prefix, so a server
                            // message that starts with the known text and adds more detail still
                            // counts as Unauthorized.
                            finalCallback(Result.failure(AuthenticationError.Unauthorized))
                        } else {
                            finalCallback(
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        statusCode,
                                        errorString,
                                        errorElement,
                                        errorMessage
                                    )
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * This runs only when no HTTP response arrived. Unresolved hosts and socket timeouts get their
     * own ConnectionFailure, and everything else becomes a generic Failure.
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) {
        // Handle different types of network-related errors
        if (t is UnknownHostException) {
            // The host could not be resolved
            callback(
                Result
                    .failure(NetworkServiceError
                        .ConnectionError(ConnectionFailure
                            .CannotResolveHost(t)
                        )
                    )
            )
        } else if (t is SocketTimeoutException) {
            // Timeout error when waiting for server response
            callback(
                Result
                    .failure(NetworkServiceError
                        .ConnectionError(ConnectionFailure.Timeout(t)))
            )
        } else {
            // For other exceptions, pass them on as a generic failure
            callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
