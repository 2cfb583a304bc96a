/*
 * Turns a backend availability answer and a Retrofit icons response into one Result, which goes to
 * a callback supplied by the caller. AvailabilityCallback is handed to an availability check. When
 * the backend is reported up, it enqueues the prepared call with an IconsResponseCallback.
 * Otherwise it reports an unreachable server without sending anything. IconsResponseCallback maps
 * transport exceptions and HTTP responses onto success or the NetworkServiceError and
 * AuthenticationError types, and each path ends in one callback invocation.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseIconDto

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements a plain (Boolean) -> Unit so it can be passed wherever an availability listener is
 * expected; call must not have been executed yet, because it is enqueued here.
 */
internal class AvailabilityCallback(
    private val callback: (Result<List<ExerciseIconDto>>) -> Unit,
    private val call: Call<List<ExerciseIconDto>>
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
            // Returning here keeps the request from being enqueued when the server is reported
            // down.
            return
        }
        // enqueue returns at once; the result reaches callback later through
        // IconsResponseCallback.
        call.enqueue(IconsResponseCallback(callback))
    }
}

/**
 * Reports every Retrofit outcome for the icons list through callback, wrapping failures so callers
 * can tell connection, authentication and server or format problems apart.
 */
internal class IconsResponseCallback(
    private val callback: (Result<List<ExerciseIconDto>>) -> Unit
) : Callback<List<ExerciseIconDto>> {
    override fun onFailure(
        call: Call<List<ExerciseIconDto>>,
        t: Throwable
    ) {
        // DNS failures and socket timeouts become ConnectionError variants carrying the exception;
        // any other throwable, cancellation included, is wrapped as a generic Failure.
        when (t) {
            is UnknownHostException -> {
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.CannotResolveHost(t)
                        )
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
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }

    override fun onResponse(
        call: Call<List<ExerciseIconDto>>,
        response: Response<List<ExerciseIconDto>>
    ) {
        val status = response.raw().code
        // A body is kept only for successful responses, so a 2xx without a body, such as 204,
        // skips the success branch and falls through to the status checks.
        val body = if (response.isSuccessful) {
            response.body()
        } else {
            null
        }

        val result = when {
            // Unit responses succeed on any 2xx status, with or without a body
            Unit::class == List::class && status in 200..<300 -> {
                Result.success(Unit as List<ExerciseIconDto>)
            }

            body != null && status in 200..<300 -> Result.success(body)

            else -> when (status) {
                // 408 and 401 are mapped before the error body is read, so their error body is
                // neither consumed nor parsed.
                HttpURLConnection.HTTP_CLIENT_TIMEOUT -> Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                )

                HttpURLConnection.HTTP_UNAUTHORIZED -> Result.failure(
                    AuthenticationError.Unauthorized
                )

                else -> {
                    // A successful response carries no error body, so a bodiless 2xx gets a null
                    // string here; the parse below then throws, and the catch turns it into
                    // InvalidResponse with null body, element and message.
                    val errorBodyString =
                        response.errorBody()?.string()

                    var errorElement: JsonElement? = null
                    val messageAsString = try {
                        errorElement = JsonParser.parseString(errorBodyString)
                        errorElement?.asJsonObject?.get("message")?.asString
                    } catch (e: Throwable) {
                        // Parse failures and non-object JSON, for example "[1]" where asJsonObject
                        // throws, are recorded to Crashlytics instead of propagating.
                        Firebase.crashlytics.recordException(e)
                        // Parsing can succeed before asJsonObject or asString throws, so without
                        // this reset a half-processed element would be passed on.
                        errorElement = null
                        null
                    }
                    when {
                        // The status class is checked before the message, so a 5xx stays
                        // ServerError even when its message would match the unauthorized prefix;
                        // 503 with {"message":"down"} gives ServerError(body, "down").
                        status in 500..<600 ->
                            Result.failure(
                                NetworkServiceError.ServerError(
                                    errorBodyString,
                                    messageAsString
                                )
                            )

                        // JSON without a "message" field keeps its parsed element: 400 with
                        // {"error":"x"} gives InvalidResponse(400, body, element, null).
                        messageAsString == null ->
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    status,
                                    errorBodyString,
                                    errorElement,
                                    null
                                )
                            )

                        // A case-insensitive prefix match against the UNAUTHORIZED raw value lets
                        // a status other than 401 still be reported as Unauthorized.
                        messageAsString.uppercase()
                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                            Result.failure(AuthenticationError.Unauthorized)

                        else -> Result.failure(
                            NetworkServiceError.InvalidResponse(
                                status,
                                errorBodyString,
                                errorElement,
                                messageAsString
                            )
                        )
                    }
                }
            }
        }
        // Single delivery point for every response branch.
        callback(result)
    }
}
