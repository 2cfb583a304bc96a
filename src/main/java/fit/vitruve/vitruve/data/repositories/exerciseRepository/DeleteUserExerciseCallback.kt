/*
 * Turns the outcome of a Retrofit delete-exercise call into a Result<Unit> for the callback given
 * at construction. onResponse handles replies that arrive. A 2xx status becomes success, while
 * other statuses are classified first by status code and then by the JSON "message" field of the
 * error body. onFailure handles calls that got no reply and maps the thrown exception to a
 * connection or generic failure. Each path calls the callback once.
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
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class DeleteUserExerciseCallback(
    private val callback: (Result<Unit>) -> Unit
) : Callback<Unit> {
    @Suppress("TooGenericExceptionCaught")
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val statusCode = response.raw().code
        val body: Unit? = if (response.isSuccessful) response.body() else null

        // The class comparison always holds, so any status from 200 to 299 reports success with
        // Unit, even when the body is empty, as with a 204 reply.
        if (Unit::class == Unit::class && statusCode in 200..299) {
            callback(Result.success(Unit))
        } else if (body != null && statusCode in 200..299) {
            callback(Result.success(body))
        } else {
            val errorConverter = statusCode
            // 401 and 408 are decided from the status alone and the error body is not read. The
            // 408 timeout carries no exception because none was thrown.
            val error = if (errorConverter == 401) {
                AuthenticationError.Unauthorized
            } else if (errorConverter == 408) {
                NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
            } else {
                // For every other non-2xx status, the body is read as a string once, and that same
                // string is both parsed and stored in the error objects.
                val errorResponseBody = response.errorBody()?.string()
                var parsedJSON: JsonElement? = null
                var errorMessage: String? = null
                // Any parse or lookup failure is recorded in Crashlytics and leaves errorMessage
                // null. For example, a 404 with body "[]" parses as an array, asJsonObject throws,
                // and the result is InvalidResponse(404, "[]", null, null).
                try {
                    parsedJSON = JsonParser.parseString(errorResponseBody)
                    errorMessage = parsedJSON?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    Firebase.crashlytics.recordException(e)
                    // Resetting parsedJSON means InvalidResponse never carries JSON that parsed
                    // but was not an object.
                    parsedJSON = null
                }

                when {
                    // This is checked first, so a 5xx reply becomes ServerError even if its
                    // message would match the unauthorized text.
                    errorConverter in 500..599 -> {
                        NetworkServiceError.ServerError(errorResponseBody, errorMessage)
                    }

                    // This is a case-insensitive prefix match. A message beginning with the
                    // UNAUTHORIZED raw value, in any case, maps to the same error as a 401.
                    errorMessage != null &&
                            errorMessage.uppercase().startsWith(
                                ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                            ) -> {
                        AuthenticationError.Unauthorized
                    }

                    // With no usable message, the status, raw body and any parsed JSON travel in
                    // InvalidResponse for the caller to inspect.
                    errorMessage == null -> {
                        NetworkServiceError.InvalidResponse(
                            errorConverter,
                            errorResponseBody,
                            parsedJSON,
                            null
                        )
                    }

                    else -> {
                        // A message that matched no rule above is reported here directly. The
                        // return skips the shared failure call below, so the callback is not
                        // invoked twice.
                        callback(
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    errorConverter,
                                    errorResponseBody,
                                    parsedJSON,
                                    errorMessage
                                )
                            )
                        )
                        return
                    }
                }
            }

            callback(Result.failure(error))
        }
    }

    /**
     * Called when no HTTP reply arrived. Unresolved hosts and socket timeouts get specific
     * connection errors, and any other throwable is wrapped as Failure.
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) {
        val error =
            when (t) {
                is UnknownHostException ->
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.CannotResolveHost(t)
                    )

                is SocketTimeoutException -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                else -> NetworkServiceError.Failure(t)
            }

        callback(Result.failure(error))
    }
}
