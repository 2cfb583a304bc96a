/*
 * Sends the re-issued exercise request once the backend has been reported available and turns
 * every outcome into a Result for the callback. When availability is false, the call is never
 * enqueued. Otherwise responses are classified by HTTP status first, then by a JSON "message"
 * field read from the error body. Transport exceptions are mapped separately in onFailure.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RetryAvailabilityHandler(
    private val callback: (Result<Any>) -> Unit,
    private val call: Call<ExerciseDto>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {

        // An unavailable backend is reported as BackendServerUnreachable, and the early return
        // keeps the call from ever being sent.
        if (!isAvailable) {
            this.callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
            return
        }

        call.enqueue(object : Callback<ExerciseDto> {
            override fun onResponse(
                call: Call<ExerciseDto>,
                response: Response<ExerciseDto>
            ) {
                val cb = this@RetryAvailabilityHandler.callback
                val httpCode = response.raw().code
                // Only a successful response yields a body, so a 2xx response with an empty body
                // leaves body null and skips the success branch below.
                val body = if (response.isSuccessful) response.body() else null
                // This compares class references, so the first branch applies only when
                // ExerciseDto is the same class as Unit.
                val isUnit = ExerciseDto::class == Unit::class

                when {
                    isUnit && httpCode in 200..299 -> {
                        @Suppress("UNCHECKED_CAST")
                        cb(Result.success(Unit as ExerciseDto))
                    }
                    body != null && httpCode in 200..299 -> {
                        cb(Result.success(body!!))
                    }
                    // A 401 is mapped straight to Unauthorized without reading the error body. A
                    // 401 is therefore never subject to the message checks below.
                    httpCode == 401 -> {
                        cb(Result.failure(
                            AuthenticationError.Unauthorized
                        ))
                    }
                    httpCode == 408 -> {
                        cb(Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.Timeout(null)
                            )
                        ))
                    }
                    else -> {
                        // Every status not handled above ends here, for example 400, 403, 404 or
                        // 5xx, and the error body text is read as a string.
                        val rawError = response.errorBody()?.string()
                        var jsonElem: JsonElement? = null
                        var errorMessage: String? = null

                        try {
                            jsonElem = JsonParser.parseString(rawError)
                            // A non-object body such as a JSON array makes asJsonObject throw. The
                            // catch then clears jsonElem, and errorMessage stays null.
                            errorMessage = jsonElem?.asJsonObject?.get("message")?.asString
                        } catch (e: Throwable) {
                            // Parse failures are only recorded, never reported through the
                            // callback. Classification goes on with jsonElem null and errorMessage
                            // null.
                            Firebase.crashlytics.recordException(e)
                            jsonElem = null
                        }

                        when {
                            // A 5xx status takes precedence over any message content. For example,
                            // a 503 with {"message":"down"} becomes ServerError carrying the raw
                            // text and "down".
                            httpCode in 500..599 -> {
                                cb(Result.failure(
                                    NetworkServiceError.ServerError(
                                        errorString = rawError,
                                        errorMessage = errorMessage
                                    )
                                ))
                            }
                            // A non-5xx response with no readable message is reported as
                            // InvalidResponse. For example, a 404 with an HTML body gives jsonElem
                            // null and rawData holding the HTML.
                            errorMessage == null -> {
                                cb(Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        httpCode = httpCode,
                                        rawData = rawError,
                                        jsonElement = jsonElem,
                                        errorMessage = null
                                    )
                                ))
                            }
                            // The prefix match ignores letter case. A 403 whose message begins
                            // with ErrorMessage.UNAUTHORIZED's raw value, in any casing, is
                            // reported as Unauthorized rather than InvalidResponse.
                            errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                cb(Result.failure(
                                    AuthenticationError.Unauthorized
                                ))
                            }
                            else -> {
                                cb(Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        httpCode = httpCode,
                                        rawData = rawError,
                                        jsonElement = jsonElem,
                                        errorMessage = errorMessage
                                    )
                                ))
                            }
                        }
                    }
                }
            }

            // Called when no HTTP response was received. The exception type decides the error: a
            // DNS failure gives CannotResolveHost, a socket timeout gives Timeout carrying the
            // exception, and anything else is wrapped in a generic Failure.
            override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
                when {
                    t is UnknownHostException -> {
                        callback(
                            Result.failure(
                                NetworkServiceError.ConnectionError(
                                    ConnectionFailure.CannotResolveHost(t)
                                )
                            )
                        )
                    }
                    t is SocketTimeoutException -> {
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
        })
    }
}
