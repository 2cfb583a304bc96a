/*
 * Finishes a trainings request once backend availability is known. If the backend is reported
 * unavailable, it reports a connection failure. Otherwise it enqueues the given Retrofit call and
 * turns the outcome into a Result for the callback. The handler is a (Boolean) -> Unit, so it can
 * be passed directly as an availability listener. Each invocation delivers a single Result, either
 * from this check or from the enqueued call. A Retrofit call can be enqueued only once, so a
 * handler instance should receive true at most once.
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
import fit.vitruve.vitruve.data.models.training.TrainingDto
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class TrainingsRetryAvailabilityHandler(private val callback: (Result<List<TrainingDto>>) -> Unit,
                                        private val call: retrofit2.Call<List<TrainingDto>>): (Boolean) -> Unit {

    override operator fun invoke(isAvailable: Boolean) {
        // Returning here leaves the call unsent, so the caller sees BackendServerUnreachable
        // without any network attempt.
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }
        call.enqueue(object: retrofit2.Callback<List<TrainingDto>> {
            override fun onResponse(
                call: retrofit2.Call<List<TrainingDto>>,
                response: retrofit2.Response<List<TrainingDto>>
            ) {
                // The raw HTTP code drives every branch below. isSuccessful means 200..299, so
                // body is non-null only for a successful response that carries a parsed list.
                val statusCode = response.raw().code
                val body = if (response.isSuccessful) response.body() else null

                val result = when {
                    body != null && statusCode in 200..299 -> Result.success(body)
                    List::class == Unit::class && statusCode in 200..299 -> Result.success(Unit as List<TrainingDto>)
                    // Codes 401 and 408 are mapped by status alone, before any error body is read.
                    statusCode == 401 -> Result.failure(AuthenticationError.Unauthorized)
                    statusCode == 408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                    else -> {
                        // For the remaining codes, the error body is read once as a string and
                        // parsed, and a top-level "message" field becomes errorMessage. If parsing
                        // throws or the JSON is not an object, the exception is recorded to
                        // Crashlytics and both values become null.
                        val errorBody = response.errorBody()?.string()
                        val (errorMessage: String?, jsonObject: JsonElement?) = try {
                            val json = JsonParser.parseString(errorBody)
                            json?.asJsonObject?.get("message")?.asString to json
                        } catch (exception: Throwable) {
                            Firebase.crashlytics.recordException(exception)
                            null to null
                        }
                        when {
                            // Any 5xx becomes ServerError whatever the message. For example, 503
                            // with {"message":"down"} gives ServerError(body, "down").
                            statusCode in 500..599 -> Result.failure(NetworkServiceError.ServerError(errorBody, errorMessage))
                            else -> {
                                when {
                                    // Other codes become InvalidResponse. For example, a 204 with
                                    // no body reaches here with a null error body, so it yields
                                    // InvalidResponse(204, null, null, null). A message that
                                    // starts with the UNAUTHORIZED raw value, compared
                                    // case-insensitively, is reported as an authentication error
                                    // instead.
                                    errorMessage == null -> Result.failure(NetworkServiceError.InvalidResponse(statusCode, errorBody, jsonObject, null))
                                    errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> Result.failure(AuthenticationError.Unauthorized)
                                    else -> {
                                        errorMessage.uppercase()
                                        Result.failure(NetworkServiceError.InvalidResponse(statusCode, errorBody, jsonObject, errorMessage))
                                    }
                                }
                            }
                        }
                    }
                }
                callback(result)
            }

            // Failures with no HTTP response are mapped by exception type: host lookup and timeout
            // errors become connection errors, and anything else is wrapped as Failure.
            override fun onFailure(call: retrofit2.Call<List<TrainingDto>>, t: Throwable) {
                val result = when (t) {
                    is UnknownHostException -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t)))
                    is SocketTimeoutException -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
                    else -> Result.failure(NetworkServiceError.Failure(t))
                }
                callback(result)
            }
        })
    }
}
