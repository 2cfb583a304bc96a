/*
 * Turns the outcome of a Retrofit exercise request into one Result for the callback. onResponse
 * treats a 2xx response with a body as success. It maps every other response to an error chosen by
 * status code and by the "message" field of a JSON error body, when one is present. onFailure maps
 * transport exceptions to connection errors.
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

class ExerciseResponseCallback(
    private val callback: (Result<ExerciseDto>) -> Unit
) : Callback<ExerciseDto> {
    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        val responseCode = response.raw().code
        // A body is read only from a successful response; an error response's content is read
        // later through errorBody.
        val data = if (response.isSuccessful) response.body() else null

        if ((ExerciseDto::class == Unit::class) && (responseCode in 200..299)) {
            @Suppress("CAST_NEVER_SUCCEEDS")
            callback(Result.success(Unit as ExerciseDto))
        } else if (data != null && responseCode in 200..299) {
            callback(Result.success(data))
        } else {
            val error = when (responseCode) {
                401 -> {
                    AuthenticationError.Unauthorized
                }
                408 -> {
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(null)
                    )
                }
                else -> {
                    // Read once and reused, both for parsing and as the originalString kept in the
                    // errors built below.
                    val errorDataString = response.errorBody()?.string()
                    var json: JsonElement? = null
                    var errorMessage: String? = null

                    // A non-JSON body, a JSON value that is not an object, or a message that is
                    // not a string is recorded to Crashlytics and leaves json and errorMessage
                    // null.
                    try {
                        json = JsonParser.parseString(errorDataString)
                        errorMessage = json?.asJsonObject?.get("message")?.asString
                    } catch (ex: Throwable) {
                        Firebase.crashlytics.recordException(ex)
                        json = null
                        errorMessage = null
                    }

                    // Any 5xx becomes ServerError whether or not a message was found; other codes
                    // depend on the message.
                    when (responseCode) {
                        in 500..599 -> NetworkServiceError
                            .ServerError(
                                originalString = errorDataString,
                                detail = errorMessage
                            )
                        else -> {
                            // With no message the result is InvalidResponse; a message starting
                            // with the UNAUTHORIZED raw value, compared case-insensitively, is
                            // treated like a 401.
                            if (errorMessage == null)
                                NetworkServiceError.InvalidResponse(
                                    statusCode = responseCode,
                                    originalString = errorDataString,
                                    errorJSON = json,
                                    errorMessage = null
                                )
                            else if (errorMessage
                                    .uppercase()
                                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                            ) {
                                AuthenticationError.Unauthorized
                            } else {
                                // Reported here and followed by a return, so the shared callback
                                // at the end does not fire a second time.
                                callback(Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        statusCode = responseCode,
                                        originalString = errorDataString,
                                        errorJSON = json,
                                        errorMessage = errorMessage
                                    )
                                ))
                                return
                            }
                        }
                    }
                }
            }

            callback(Result.failure(error))
        }
    }

    /**
     * UnknownHostException and SocketTimeoutException keep the exception inside specific
     * connection errors; anything else is wrapped as Failure.
     */
    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        when (t) {
            is UnknownHostException ->
                callback(Result.failure(NetworkServiceError.ConnectionError(
                    ConnectionFailure.CannotResolveHost(t)
                )))
            is SocketTimeoutException ->
                callback(Result.failure(NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(t)
                )))
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
