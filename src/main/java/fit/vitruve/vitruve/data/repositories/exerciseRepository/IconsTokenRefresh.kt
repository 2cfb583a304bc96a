/*
 * Handles the result of a token refresh for the icons request: a failed refresh reports the
 * caller's original error, and a new token drives a retry. On success the token is registered in
 * the dependency container and a new call is built from the repository's exercise data source.
 * Device connectivity is checked next, and only then does AvailabilityRepository decide whether
 * the call is enqueued. The new call is written into the shared Ref. Every outcome, including
 * exceptions thrown while preparing the retry, reaches the caller only through the single callback
 * as a Result.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseIconDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Retries the icons request once a fresh token is available; reports the original error otherwise.
class IconsTokenRefresh(
    private val callback: (Result<List<ExerciseIconDto>>) -> Unit,
    private val call: Ref.ObjectRef<Call<List<ExerciseIconDto>>>,
    private val originalError: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val page: Int,
    private val limit: Int,
) : (Result<String>) -> Unit {

    /**
     * The isSuccess block and the exceptionOrNull block below never both run, because a Result
     * holds either a value or an exception.
     */
    override fun invoke(tokenResult: Result<String>) {
        if (tokenResult.isSuccess) {
            // getOrThrow cannot throw here because isSuccess was just checked.
            val newToken = tokenResult.getOrThrow()
            try {
                // Registers a provider yielding FirebaseToken(newToken) under the FirebaseToken
                // key. This happens before any connectivity check, so the new token is registered
                // even when the retry is never sent.
                registerSingleton(FirebaseToken::class, NewFirebaseTokenProvider(newToken))

                // A fresh Call is needed because a Retrofit Call that has already run cannot be
                // enqueued again; it keeps the original page and limit with the new bearer value.
                val refreshedCall = repository.exerciseServiceDataSource.icons(
                    BearerToken(newToken).toString(),
                    page,
                    limit
                )

                // With no device network nothing is enqueued, and the failure is
                // NetworkUnavailable rather than the original error.
                val networkUtils = NetworkUtils()
                if (!networkUtils.isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        )
                    )
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    // Decides whether the refreshed call is sent: an unreachable backend reports
                    // BackendServerUnreachable and leaves the call unsent.
                    val availabilityListener = object : (Boolean) -> Unit {
                        override fun invoke(isAvailable: Boolean) {
                            if (!isAvailable) {
                                callback(
                                    Result.failure(
                                        NetworkServiceError.ConnectionError(
                                            ConnectionFailure.BackendServerUnreachable
                                        )
                                    )
                                )
                            } else {
                                refreshedCall.enqueue(
                                    object : Callback<List<ExerciseIconDto>> {
                                        // Transport failures map as in
                                        // IconsResponseCallback.onFailure: DNS errors and socket
                                        // timeouts keep their cause, and anything else becomes
                                        // Failure.
                                        override fun onFailure(call: Call<List<ExerciseIconDto>>, t: Throwable) {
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

                                        // The reply mapping matches
                                        // IconsResponseCallback.onResponse, so a change to the
                                        // status handling must be made in both places.
                                        override fun onResponse(
                                            call: Call<List<ExerciseIconDto>>,
                                            response: Response<List<ExerciseIconDto>>,
                                        ) {
                                            val httpStatusCode = response.raw().code
                                            val responseBody: List<ExerciseIconDto>? = if (response.isSuccessful) response.body() else null
                                            // Unit-typed requests succeed on any 2xx status without a body.
                                            val nothingSuccess = if (List::class == Unit::class && httpStatusCode in 200..299) {
                                                @Suppress("UNCHECKED_CAST")
                                                Unit as List<ExerciseIconDto>
                                            } else {
                                                null
                                            }
                                            when {
                                                nothingSuccess != null -> {
                                                    callback(Result.success(nothingSuccess))
                                                }

                                                // A 2xx without a body skips this branch and ends as
                                                // an InvalidResponse with a null body and message.
                                                responseBody != null && httpStatusCode in 200..299 -> {
                                                    callback(Result.success(responseBody))
                                                }

                                                else -> {
                                                    // A 401 after a refresh is reported as Unauthorized
                                                    // directly; this callback never starts another
                                                    // refresh.
                                                    val result: Result<List<ExerciseIconDto>> = when (httpStatusCode) {
                                                        401 -> {
                                                            Result.failure(AuthenticationError.Unauthorized)
                                                        }

                                                        // The server replied with 408, so there is no
                                                        // exception to attach.
                                                        408 -> {
                                                            Result.failure(
                                                                NetworkServiceError.ConnectionError(
                                                                    ConnectionFailure.Timeout(null)
                                                                )
                                                            )
                                                        }

                                                        else -> {
                                                            // string() consumes the error body, and this one
                                                            // copy is reused for every failure type below.
                                                            val errorBodyString = response.errorBody()?.string()
                                                            // A missing or non-object body throws here, gets
                                                            // recorded to Crashlytics and leaves both values
                                                            // null. An object without "message" keeps its JSON
                                                            // with a null message.
                                                            val (errorJson, message) = try {
                                                                val json = JsonParser.parseString(errorBodyString)
                                                                Pair(json, json?.asJsonObject?.get("message")?.asString)
                                                            } catch (e: Throwable) {
                                                                Firebase.crashlytics.recordException(e)
                                                                Pair(null, null)
                                                            }
                                                            when {
                                                                // Server errors are classified before the message
                                                                // test, so a 5xx is never reported as Unauthorized.
                                                                httpStatusCode in 500..599 -> {
                                                                    Result.failure(NetworkServiceError.ServerError(errorBodyString, message))
                                                                }

                                                                message == null -> {
                                                                    Result.failure(NetworkServiceError.InvalidResponse(httpStatusCode, errorBodyString, errorJson, null))
                                                                }

                                                                else -> if (!message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                                                    // This is a case-insensitive prefix match on
                                                                    // ErrorMessage.UNAUTHORIZED. A 403 whose message
                                                                    // matches yields Unauthorized, and any other message
                                                                    // is carried in an InvalidResponse.
                                                                    Result.failure(
                                                                        NetworkServiceError.InvalidResponse(
                                                                            httpStatusCode,
                                                                            errorBodyString,
                                                                            errorJson,
                                                                            message
                                                                        )
                                                                    )
                                                                } else {
                                                                    Result.failure(AuthenticationError.Unauthorized)
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // Each branch above only builds the Result, so a
                                                    // reply reaches the callback exactly once.
                                                    callback(result)
                                                }
                                            }
                                        }
                                    }
                                )
                            }
                        }
                    }
                    // Starts the reachability check with the listener above; the refreshed call is
                    // enqueued only if it reports true.
                    availabilityRepository.isAvailable(availabilityListener)
                }
                // Publishes the new call into the caller's Ref so its holder reaches the retried
                // call instead of the failed one. This assignment also runs when the network was
                // unavailable and the call was never sent.
                this.call.element = refreshedCall
            } catch (e: Throwable) {
                // Only exceptions thrown while this block runs are caught. Each is reported as a
                // generic Failure and also recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // A failed refresh is logged and returns originalError rather than the refresh exception,
        // so the caller sees the failure that led to the refresh.
        tokenResult.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(originalError))
        }
    }
}
