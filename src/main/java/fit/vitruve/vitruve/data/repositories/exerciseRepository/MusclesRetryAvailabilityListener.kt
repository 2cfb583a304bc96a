/*
 * Reacts to a backend availability check by either failing at once or sending the prepared muscles
 * request and turning its outcome into a Result for the callback. When the backend is reported
 * unavailable, the call is never enqueued. Otherwise Retrofit delivers either onResponse or
 * onFailure. onResponse maps the status code and body into a success holding the muscle list or
 * into a typed error. onFailure maps transport exceptions that arrive without any HTTP response.
 * Each of these paths ends in a single call of the callback.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseMuscle
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * callback receives the final Result, and call is the request to send; a Retrofit Call can be
 * enqueued only once, so it must not have been executed before.
 */
internal class MusclesRetryAvailabilityListener(
    private val callback: (Result<Any>) -> Unit,
    private val call: Call<List<ExerciseMuscle>>
) : (Boolean) -> Unit {

    override fun invoke(available: Boolean) {
        if (!available) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
            return
        }

        call.enqueue(object : Callback<List<ExerciseMuscle>> {
            override fun onResponse(
                call: Call<List<ExerciseMuscle>>,
                response: Response<List<ExerciseMuscle>>
            ) {
                val statusCode = response.raw().code
                // isSuccessful means a 2xx code, so a non-null payload always comes with a 2xx
                // status; a 2xx response with an empty body still gives null and falls into the
                // error branch below.
                val payload = if (response.isSuccessful) response.body() else null

                val result = if (Unit::class == List::class && statusCode in 200..299) {
                    @Suppress("UNCHECKED_CAST")
                    Result.success(Unit as List<ExerciseMuscle>)

                } else if (payload == null || statusCode !in 200..299) {

                    // 401 and 408 are mapped directly without reading the body; any other code,
                    // including a 2xx with no body, goes on to inspect the error body.
                    when (statusCode) {
                        HttpURLConnection.HTTP_UNAUTHORIZED -> {
                            Result.failure(AuthenticationError.Unauthorized)
                        }
                        HttpURLConnection.HTTP_CLIENT_TIMEOUT -> {
                            Result.failure(
                                NetworkServiceError.ConnectionError(
                                    ConnectionFailure.Timeout(null)
                                )
                            )
                        }
                        else -> {
                            var errorDetail: String? = null
                            var errorBody: JsonElement? = null

                            // string() reads and consumes the error body, so it is read once here
                            // and the same text is reused for parsing and for the error values.
                            val errorBodyAsString = response.errorBody()?.string()
                            // If the body is not valid JSON, or is JSON but not an object, the
                            // exception is recorded and errorBody is reset to null; for example a
                            // 400 whose body is a JSON array ends as InvalidResponse(400, raw
                            // text, null, null).
                            try {
                                errorBody = JsonParser.parseString(errorBodyAsString)
                                errorDetail = errorBody?.asJsonObject?.get("message")?.asString
                            } catch (error: Throwable) {
                                Firebase.crashlytics.recordException(error)
                                errorBody = null
                            }

                            // Any 5xx becomes ServerError whatever the body holds; for other codes
                            // a message starting with the UNAUTHORIZED raw value, compared
                            // case-insensitively, counts as an authentication failure, and any
                            // other message, or none, gives InvalidResponse.
                            if (statusCode in 500..599) {
                                Result.failure(
                                    NetworkServiceError.ServerError(
                                        errorBodyAsString, errorDetail
                                    )
                                )
                            } else if (errorDetail == null) {
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        statusCode,
                                        errorBodyAsString,
                                        errorBody,
                                        null
                                    )
                                )
                            } else if (!errorDetail.uppercase()
                                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                            ) {
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        statusCode,
                                        errorBodyAsString,
                                        errorBody,
                                        errorDetail
                                    )
                                )
                            } else {
                                Result.failure(AuthenticationError.Unauthorized)
                            }
                        }
                    }
                } else {
                    Result.success(payload)
                }

                callback(result)
            }

            // Transport failures with no HTTP response: unresolvable hosts and socket timeouts get
            // their own ConnectionFailure cases, and everything else is wrapped as
            // NetworkServiceError.Failure.
            override fun onFailure(call: Call<List<ExerciseMuscle>>, t: Throwable) {
                callback(
                    Result.failure(
                        when (t) {
                            is UnknownHostException -> NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                            is SocketTimeoutException -> NetworkServiceError.ConnectionError(
                                ConnectionFailure.Timeout(t)
                            )
                            else -> NetworkServiceError.Failure(t)
                        }
                    )
                )
            }
        })
    }
}
