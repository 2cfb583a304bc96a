/*
 * Continues a muscles request after an access-token refresh. On a new token it stores the token as
 * the FirebaseToken singleton and builds a new muscles call with it. That call is sent only once
 * the network and the backend are confirmed reachable. The outcome reaches the callback as a
 * Result, using the same status-code and error-body mapping as MusclesRetryAvailabilityListener.
 * When the refresh itself fails, the callback gets the error held in the error field rather than
 * the refresh error. callRef is updated with the new call, and any exception while setting up the
 * retry is reported through the callback and Crashlytics.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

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
import fit.vitruve.vitruve.data.models.exercise.ExerciseMuscle
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * callback is the caller's completion handler, error is the failure that led to the refresh, and
 * repository supplies the data source that builds the muscles call.
 */
internal class MusclesTokenRefreshHandler(
    private val callback: (Result<Any>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseMuscle>>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
) : (Result<String>) -> Unit {
    /**
     * Handles the result of the token refresh and retries the muscles request
     */
    override fun invoke(result: Result<String>) {
        // Runs only for a successful refresh; the failed case is handled separately after this
        // block.
        result.onSuccess { newToken: String ->
            try {
                // replace current instance for the new one
                registerSingleton(FirebaseToken::class) {
                    FirebaseToken(newToken)
                }

                // The previous call carried the old token, so a new call is created from the data
                // source with the refreshed token formatted by BearerToken.
                val call = repository.exerciseServiceDataSource.muscles(
                    BearerToken(newToken).toString()
                )

                // The local network check comes first; without a connection the backend is not
                // queried, the call is not enqueued and NetworkUnavailable is reported.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    // The availability result arrives through a callback, so the enqueue below
                    // runs inside it and may happen after callRef has been assigned at the end of
                    // this block.
                    getInjected(AvailabilityRepository::class).isAvailable { available ->
                        if (!available) {
                            // The backend did not answer the availability check, so
                            // BackendServerUnreachable is reported and the call is never enqueued.
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable
                                    )
                                )
                            )
                        } else {
                            call.enqueue(object : Callback<List<ExerciseMuscle>> {
                                override fun onResponse(
                                    call: Call<List<ExerciseMuscle>>,
                                    response: Response<List<ExerciseMuscle>>
                                ) {
                                    val statusCode = response.raw().code
                                    // isSuccessful means a 2xx code, so a non-null payload implies
                                    // a 2xx status; a 2xx with an empty body still gives null and
                                    // goes to the error branch.
                                    val payload = if (response.isSuccessful) response.body() else null

                                    val result = if (Unit::class == List::class && statusCode in 200..299) {
                                        @Suppress("UNCHECKED_CAST")
                                        Result.success(Unit as List<ExerciseMuscle>)

                                    } else if (payload == null || statusCode !in 200..299) {

                                        // 401 maps straight to Unauthorized and 408 to a Timeout
                                        // without a cause, since no exception exists for it; other
                                        // codes need the error body.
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

                                                // The body text is read once, because reading
                                                // consumes it, and the same string is reused for
                                                // parsing and for the error values.
                                                val errorBodyAsString =
                                                    response.errorBody()?.string()

                                                // Parsing and the message lookup share one try: a
                                                // non-JSON body or a JSON value that is not an
                                                // object throws, the exception is recorded,
                                                // errorBody becomes null and errorDetail stays null.
                                                try {
                                                    errorBody = JsonParser.parseString(
                                                        errorBodyAsString
                                                    )

                                                    errorDetail = errorBody?.asJsonObject?.get(
                                                        "message"
                                                    )?.asString
                                                } catch (error: Throwable) {
                                                    Firebase.crashlytics.recordException(error)
                                                    errorBody = null
                                                }

                                                // Example: a 502 with body {"message":"down"}
                                                // becomes ServerError(raw text, "down"); a 403 with
                                                // the same body becomes InvalidResponse(403, raw
                                                // text, parsed object, "down"), unless the message
                                                // starts with the UNAUTHORIZED raw value ignoring
                                                // case, which gives
                                                // AuthenticationError.Unauthorized.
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
                                        // Reached only with a 2xx status and a non-null list body.
                                        Result.success(payload)
                                    }

                                    // One Result is delivered per response, whichever branch
                                    // produced it.
                                    callback(result)
                                }

                                // Transport failures without an HTTP response: unresolvable hosts
                                // and socket timeouts get their own ConnectionFailure cases, and
                                // anything else is wrapped as NetworkServiceError.Failure.
                                override fun onFailure(call: Call<List<ExerciseMuscle>>, t: Throwable) {
                                    callback(Result.failure(
                                        when (t) {
                                            is UnknownHostException ->
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.CannotResolveHost(
                                                        t
                                                    )
                                                )
                                            is SocketTimeoutException ->
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.Timeout(t)
                                                )
                                            else -> NetworkServiceError.Failure(t)
                                        }
                                    ))
                                }
                            })
                        }
                    }
                }

                // The new call is stored in the shared reference so code holding callRef works
                // with the retried request instead of the original one.
                callRef.element = call
            } catch (exception: Throwable) {
                // Any exception while registering the token, building the call or starting the
                // checks is passed to the callback as Failure and recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(exception)))
                Firebase.crashlytics.recordException(exception)
            }
        }

        // A failed refresh is logged, and the original error from the constructor is passed on
        // instead of the refresh exception, so the caller sees why the first request failed.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
