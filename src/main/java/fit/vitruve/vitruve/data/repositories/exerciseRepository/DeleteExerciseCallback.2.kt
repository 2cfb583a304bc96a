/*
 * Maps the Retrofit outcome of a delete-exercise request to one Result<Unit> for the callback.
 * onResponse branches on HTTP status, and it reads the error body and its JSON "message" field
 * only for statuses other than 2xx, 401 and 408. onFailure maps exceptions from requests that got
 * no response to connection or generic failures. DeleteExerciseAvailabilityHandler enqueues this
 * callback once the backend reports itself available.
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

class DeleteExerciseCallback(
    private val callback: ((Result<Unit>) -> Unit),
) : Callback<Unit?> {

    override fun onResponse(call: Call<Unit?>, response: Response<Unit?>) {
        // Taken from the raw response so that every code, success or not, drives the branching
        // below.
        val status: Int = response.raw().code
        val body = if (response.isSuccessful) response.body() else null

        // Any status from 200 to 299 yields success(Unit) here, whatever the body holds.
        val result: Result<Unit> = if (Unit::class == Unit::class && status in 200..299) {
            Result.success(Unit)

        } else if (body != null && status in 200..299) {
            Result.success(body)

        } else when (status) {
            401 -> {
                Result.failure(AuthenticationError.Unauthorized)
            }

            // A 408 becomes a timeout with no cause attached, whereas a socket timeout in
            // onFailure carries its exception.
            408 -> {
                Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                )
            }

            else -> {
                // Reading the error body consumes it, so the string is read once and reused for
                // parsing and for the error values.
                val errorString = response.errorBody()?.string()
                var jsonElement: JsonElement? = null
                // Any failure while reading the body drops both the parsed element and the message
                val errorMessage: String? =
                    try {
                        // A body that is not a JSON object, or whose message cannot be read as a
                        // string, throws into the catch; a missing message key just yields null.
                        jsonElement = JsonParser.parseString(errorString)
                        jsonElement?.asJsonObject?.get("message")?.asString
                    } catch (error: Throwable) {
                        Firebase.crashlytics.recordException(error)
                        jsonElement = null
                        null
                    }

                when {
                    // Checked before the message, so a 503 with {"message":"x"} still gives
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

                    // Case-insensitive prefix match: a 403 whose message begins with the
                    // UNAUTHORIZED raw value in any letter case is reported as Unauthorized.
                    errorMessage.uppercase().startsWith(
                        ErrorMessage.UNAUTHORIZED.rawValue
                            .uppercase()
                    ) -> {
                        Result.failure(AuthenticationError.Unauthorized)
                    }

                    else -> {
                        // Returning here gives the branch type Nothing, so the when still yields
                        // Result<Unit>; the callback call below is skipped.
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
