/*
 * Continues a trainings request once a token refresh has finished. On success it stores the new
 * token as the FirebaseToken singleton and rebuilds the request with the same filters and the new
 * bearer token. It sends that request only when both device connectivity and backend availability
 * report true, then turns the HTTP status, error body or transport exception into a typed Result
 * for `callback`. `callRef` is pointed at the rebuilt call so whoever holds it can reach the
 * latest request. If the refresh failed, the error that first caused the refresh is reported
 * instead.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Date
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the `(Result<String>) -> Unit` callback of a token refresh, where a successful Result
 * holds the new token string.
 */
class TrainingsTokenRefreshed(
    private val callback: (Result<Any?>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<TrainingDto>>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val exerciseUniqueName: String,
    private val fromDate: Date?,
    private val toDate: Date?,
    private val page: Int?,
    private val limit: Int?,
    private val descendingOrder: Boolean
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            // getOrThrow cannot throw here because isSuccess was checked just above.
            val newToken = result.getOrThrow()

            // Exceptions thrown while registering the token, building the call or starting the
            // checks are caught below and become a Failure. Failures inside the asynchronous
            // Retrofit callbacks are handled there instead.
            try {
                // Update FirebaseToken singleton in the container
                registerSingleton(FirebaseToken::class) {
                    // Registering the token before the retry is built means later lookups of
                    // FirebaseToken see the new value, whatever the outcome of the retry.
                    FirebaseToken(newToken)
                }

                // The retry repeats every filter of the original request and sends the refreshed
                // `newToken`. Dates go from milliseconds to seconds, so 1700000000123
                // ms is sent as 1700000000.
                val retry = repository.trainingServiceDataSource.trainings(
                    bearerToken = BearerToken(newToken).toString(),
                    exerciseUniqueName = exerciseUniqueName,
                    fromDateInSeconds = fromDate?.let {
                        // Timestamps are sent in seconds
                        it.time / 1000
                    },
                    toDateInSeconds = toDate?.let {
                        // Timestamps are sent in seconds
                        it.time / 1000
                    },
                    page = page,
                    limit = limit,
                    descendingOrder = descendingOrder,
                )

                // Now, check connectivity
                if (NetworkUtils().isNetworkAvailable()) {
                    // Sending the retry needs two checks to pass: local connectivity first, then
                    // this backend availability check. Each check that fails produces its own
                    // ConnectionError reason.
                    getInjected(AvailabilityRepository::class).isAvailable { available: Boolean ->
                        if (available) {
                            // The response is mapped in order, and the first matching branch
                            // decides the Result passed to `callback`.
                            retry.enqueue(object : Callback<List<TrainingDto>> {
                                override fun onResponse(
                                    call: Call<List<TrainingDto>>, response: Response<List<TrainingDto>>
                                ) {
                                    // The status code is taken from the raw OkHttp response so
                                    // that every branch below can test it.
                                    val code = response.raw().code
                                    // A body is read only for successful responses. A 2xx response
                                    // whose body is null therefore skips the success branch and is
                                    // treated like an error response.
                                    val result = if (response.isSuccessful) {
                                        response.body()
                                    } else {
                                        null
                                    }

                                    callback(when {
                                                /* Result type is Unit */
                                                List::class == Unit::class && code in 200..299 -> {
                                                    @Suppress("UNCHECKED_CAST")
                                                    Result.success(Unit) as Result<List<TrainingDto>>
                                                }
                                                /* Result OK */
                                                result != null && code in 200..299 -> {
                                                    // A non-null body with a 2xx code, for example 200
                                                    // with an empty list, succeeds with that list.
                                                    Result.success(result)
                                                }
                                                /* Authentication Error */
                                                code == HttpURLConnection.HTTP_UNAUTHORIZED -> {
                                                    // A 401 is reported as Unauthorized without reading
                                                    // the error body.
                                                    Result.failure(AuthenticationError.Unauthorized)
                                                }
                                                /* Timeout */
                                                code == HttpURLConnection.HTTP_CLIENT_TIMEOUT -> {
                                                    // An HTTP 408 has no exception attached, so the
                                                    // Timeout carries null, unlike the
                                                    // SocketTimeoutException case in onFailure.
                                                    Result.failure(NetworkServiceError.ConnectionError(
                                                        ConnectionFailure.Timeout(null)))
                                                }
                                                /* Other Cases */
                                                else -> {
                                                    // Try to extract the error message
                                                    val response = response
                                                        .errorBody()
                                                        ?.string()

                                                    // This is declared outside runCatching so the parsed
                                                    // tree can be attached to InvalidResponse below. It
                                                    // is reset to null whenever parsing or message
                                                    // extraction throws.
                                                    var jsonResponse: JsonElement? = null
                                                    // Extraction fails softly. A body such as
                                                    // `{"error":"x"}` parses but has no "message", so
                                                    // the result is null. A non-object body such as
                                                    // `[1]` makes asJsonObject throw, and the exception
                                                    // is recorded in Crashlytics.
                                                    val errorMessage = runCatching {
                                                        jsonResponse = JsonParser.parseString(response)
                                                        jsonResponse?.asJsonObject?.get("message")?.asString
                                                    }.onFailure { error ->
                                                        Firebase.crashlytics.recordException(error)
                                                        jsonResponse = null
                                                    }.getOrNull()

                                                    // The 5xx check comes before the message checks, so
                                                    // a 502 is a ServerError even when the body has a
                                                    // usable message.
                                                    when {
                                                        /* `code` is Server Related */
                                                        code in 500..599 -> {
                                                            Result.failure(
                                                                NetworkServiceError.ServerError(
                                                                    response,
                                                                    errorMessage))
                                                        }
                                                        /* `message` could not be extracted */
                                                        errorMessage == null -> {
                                                            // Without a message, the code, the raw body and any
                                                            // parsed JSON are still kept so that callers can
                                                            // inspect them.
                                                            Result.failure(NetworkServiceError
                                                                .InvalidResponse(
                                                                    code,
                                                                    response,
                                                                    jsonResponse,
                                                                    null
                                                                )
                                                            )
                                                        }
                                                        /* Return appropriate `Result` for Authentication Error */
                                                        errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                                            // The comparison ignores case and matches on the
                                                            // prefix, so extra text after the known unauthorized
                                                            // message still maps to Unauthorized.
                                                            Result.failure(AuthenticationError.Unauthorized)
                                                        }
                                                        /* Propagate extracted message if no suitable's been
                                                         found yet */
                                                        else -> {
                                                            // This branch calls `callback` itself and then
                                                            // returns from onResponse. The `return` leaves
                                                            // onResponse before the outer `callback(when …)` can
                                                            // run, so `callback` receives exactly one Result
                                                            // here.
                                                            callback(
                                                                Result.failure(NetworkServiceError
                                                                    .InvalidResponse(
                                                                        code,
                                                                        response,
                                                                        jsonResponse,
                                                                        errorMessage))
                                                            )
                                                            return
                                                        }
                                                    }
                                                }
                                            })

                                }

                                // Transport-level failures, where no HTTP response arrived, are
                                // sorted by exception type.
                                override fun onFailure(
                                    call: Call<List<TrainingDto>>, t: Throwable) {
                                    // A DNS lookup failure becomes CannotResolveHost and a socket
                                    // timeout becomes Timeout, both keeping the exception. Any
                                    // other exception is wrapped as a generic Failure.
                                    when (t) {
                                        is UnknownHostException -> {
                                            callback(Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.CannotResolveHost(t)
                                                )
                                            ))
                                        }
                                        is SocketTimeoutException -> {
                                            callback(Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.Timeout(t))
                                            ))
                                        }
                                        else -> callback(Result.failure(NetworkServiceError.Failure(t)))
                                    }
                                }
                            })
                        } else {
                            // The device has a network, but the backend was reported unavailable,
                            // so the retry is never sent.
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable)))
                        }
                    }
                } else {
                    // No connectivity
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable)))
                }

                // Keep a reference to the new call
                callRef.element = retry
            } catch (e: Throwable) {
                // The failure is reported to `callback` first and then recorded in Crashlytics. In
                // this case `callRef` is not updated, because the assignment after the checks is
                // skipped.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // Token could not be refreshed: end task with the original error
        result.exceptionOrNull()?.run {
            // Inside `run` the receiver is the refresh exception, but only a fixed log message is
            // written for it.
            Log.e("retrofit", "Could not refresh token")
            // `error` here is the constructor value that caused the refresh, not the refresh
            // exception, so callers see the original problem. This block runs only when the
            // refresh Result is a failure, so it never follows the success path above.
            callback(Result.failure(error))
        }
    }
}
