/*
 * Sends the exercise tags request once an availability check answers, and turns the outcome into a
 * Result for the caller's callback. It is called with the check's Boolean: false fails at once
 * with BackendServerUnreachable and never sends the call; true enqueues the Retrofit call. A 2xx
 * response with a body succeeds. Error statuses become authentication, timeout, server or
 * invalid-response errors, using a "message" field read from the JSON error body. Transport
 * exceptions become connection errors. Each response or failure path calls the callback once and
 * then returns.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseTag
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TagsAvailabilityEnqueuer(
    private val callback: (Result<ExerciseTag>) -> Unit,
    private val call: Call<ExerciseTag>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable : Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }
        call.enqueue(object : retrofit2.Callback<ExerciseTag> {
            override fun onResponse(
                call: Call<ExerciseTag>,
                response: Response<ExerciseTag>
            ) {
                val statusCode = response.raw().code
                // A non-successful response leaves body null, so the check below treats it as an
                // error even if the status were 2xx.
                val body = if (response.isSuccessful) response.body() else null
                val isUnitType = ExerciseTag::class == Unit::class
                // This branch is taken only when ExerciseTag's class equals Unit's class; then a
                // 2xx status succeeds without needing a body.
                if (isUnitType && statusCode in 200..299) {
                    @Suppress("UNCHECKED_CAST")
                    callback(Result.success(Unit as ExerciseTag))
                    return
                }
                if (body == null || statusCode !in 200..299) {
                    val error = when (statusCode) {
                        401 -> AuthenticationError.Unauthorized

                        // A 408 status becomes a Timeout with no cause, because there is no
                        // exception to attach.
                        408 -> NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(
                                null
                            )
                        )

                        else -> {
                            val responseBody = response.errorBody()?.string()
                            var message: String? = null
                            // If parsing fails, or the parsed value is not a JSON object, the
                            // exception goes to Crashlytics, json becomes null and message stays
                            // null, so the cases below choose ServerError or InvalidResponse
                            // without a message.
                            val json: JsonElement? = try {
                                val parsed = JsonParser.parseString(responseBody)
                                message = parsed?.asJsonObject?.get("message")?.asString
                                parsed
                            } catch (e: Throwable) {
                                Firebase.crashlytics.recordException(e)
                                null
                            }
                            when {
                                // Any 5xx status gives ServerError, whether or not a message was
                                // found; for example, 503 with {"message":"x"} still lands here.
                                statusCode in 500..599 -> NetworkServiceError.ServerError(
                                    responseBody,
                                    message
                                )

                                message == null -> NetworkServiceError.InvalidResponse(
                                    statusCode,
                                    responseBody,
                                    json,
                                    null
                                )

                                else -> when {
                                    // The prefix match ignores case. A 422 whose message begins
                                    // with the UNAUTHORIZED raw value in any case maps to
                                    // Unauthorized, just like a 401.
                                    message.uppercase(Locale.ROOT).startsWith(
                                        ErrorMessage.UNAUTHORIZED.rawValue.uppercase(
                                            Locale.ROOT
                                        )
                                    ) -> AuthenticationError.Unauthorized

                                    else -> {
                                        // Other messages report InvalidResponse directly and
                                        // return, so they skip the shared callback below.
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.InvalidResponse(
                                                    statusCode,
                                                    responseBody,
                                                    json,
                                                    message
                                                )
                                            )
                                        )
                                        return
                                    }
                                }
                            }
                        }
                    }
                    callback(Result.failure(error))
                    return
                }
                callback(Result.success(body))
            }

            override fun onFailure(
                call: Call<ExerciseTag>,
                t: Throwable
            ) {
                // Only UnknownHostException and SocketTimeoutException get specific connection
                // errors; any other throwable is wrapped as a generic Failure.
                val failure: Result<ExerciseTag> = when (t) {
                    is java.net.UnknownHostException -> Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.CannotResolveHost(
                                t
                            )
                        )
                    )
                    is java.net.SocketTimeoutException -> Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(
                                t
                            )
                        )
                    )
                    else -> Result.failure(NetworkServiceError.Failure(t))
                }
                callback(failure)
            }
        })
    }
}
