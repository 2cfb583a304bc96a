/*
 * Maps the Retrofit outcome of a retried delete-exercise request to one Result<Unit> for the
 * callback, using the same status and exception mapping as DeleteExerciseCallback. Statuses 2xx,
 * 401 and 408 are decided without reading the body. Any other status parses the error body's
 * "message" field to choose between server, unauthorized and invalid-response errors.
 * RetryDeleteExerciseAvailabilityHandler enqueues this callback once the backend reports itself
 * available.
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

class RetryDeleteExerciseCallback(
    private val callback: ((Result<Unit>) -> Unit)
)  : Callback<Unit?> {

    override fun onResponse(call: Call<Unit?>, response: Response<Unit?>) {
        // The raw status drives every branch, success and error alike.
        val status: Int = response.raw().code
        val body = if (response.isSuccessful) response.body() else null

        // Each 2xx status returns success(Unit) here regardless of body content.
        val result: Result<Unit> = if (Unit :: class == Unit :: class && status in 200..299) {
            Result.success(Unit)

        } else if (body != null && status in 200..299) {
            Result.success(body)

        } else when (status) {
            // A 401 is reported as Unauthorized without reading the error body.
            401 -> {
                Result.failure(AuthenticationError.Unauthorized)
            }

            // A 408 maps to Timeout(null) because no exception exists, unlike the
            // SocketTimeoutException passed along in onFailure.
            408 -> {
                Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                )
            }

            else -> {
                // string() consumes the body, so it is read once and the same text feeds both the
                // parser and the error values.
                val errorString = response.errorBody()?.string()
                var jsonElement: JsonElement? = null
                // Any failure while reading the body drops both the parsed element and the message
                val errorMessage: String? =
                    try {
                        // Non-object JSON, or a message value that cannot be read as a string,
                        // throws into the catch; an absent message key simply leaves the message
                        // null.
                        jsonElement = JsonParser.parseString(errorString)
                        jsonElement?.asJsonObject?.get("message")?.asString
                    } catch (error: Throwable) {
                        Firebase.crashlytics.recordException(error)
                        jsonElement = null
                        null
                    }

                when {
                    // A 5xx status wins over any message: a 500 with {"message":"x"} becomes
                    // ServerError(body, "x").
                    status in 500..599 -> Result.failure(
                        NetworkServiceError.ServerError(
                            errorString,
                            errorMessage
                        )
                    )

                    errorMessage == null -> Result.failure(
                        NetworkServiceError.InvalidResponse(
                            status,
                            errorString,
                            jsonElement,
                            null
                        )
                    )

                    // Prefix match ignoring case, so a 400 whose message starts with the
                    // UNAUTHORIZED raw value maps to Unauthorized.
                    errorMessage.uppercase().startsWith(
                        ErrorMessage.UNAUTHORIZED.rawValue
                            .uppercase()
                    ) -> {
                        Result.failure(AuthenticationError.Unauthorized)
                    }

                    else -> {
                        // Delivered directly and followed by return, which types the branch as
                        // Nothing and skips the final callback call.
                        callback(
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    status,
                                    errorString,
                                    jsonElement,
                                    errorMessage
                                )
                            )
                        )
                        return
                    }
                }
            }
        }

        callback(result)
    }

    override fun onFailure(call: Call<Unit?>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                    )
                )
            }

            is SocketTimeoutException -> {
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(t)
                        )
                    )
                )
            }

            else -> {
                callback(
                    Result.failure(
                        NetworkServiceError.Failure(t)
                    )
                )
            }
        }
    }
}
