/*
 * Finishes a training with a refreshed auth token. The availability handling and the response
 * mapping live in a private helper function and a callback class. On a successful refresh, the
 * token is registered through FirebaseTokenProvider and the finish request is built with it. The
 * request is enqueued only after both the network check and the backend availability check pass,
 * and every outcome reaches the callback as a Result<Unit>. A failed refresh reports the error
 * given at construction.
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

class FinishTrainingTokenHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        when {
            result.isSuccess -> {
                val newToken = result.getOrThrow()
                try {
                    // FirebaseTokenProvider is the factory handed to registerSingleton, and it
                    // captures the refreshed token.
                    registerSingleton<FirebaseToken>(FirebaseTokenProvider(newToken))
                    val finishTraining =
                        repository.trainingServiceDataSource.finishTraining(
                            BearerToken(newToken)
                                .toString(),
                            trainingId
                        )
                    // With no network the callback fails at once; the availability repository is
                    // consulted only otherwise.
                    if (!NetworkUtils().isNetworkAvailable()) {
                        callback(
                            Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable))
                        )
                    } else {
                        // The returned lambda decides between enqueueing the call and reporting
                        // the backend as unreachable.
                        getInjected<AvailabilityRepository>().isAvailable(
                            availabilityCallback(
                                callback,
                                finishTraining
                            )
                        )
                    }
                    // The call is stored even when the request was never enqueued.
                    callRef.element = finishTraining
                } catch (error: Throwable) {
                    // Errors thrown synchronously while registering, building or checking are
                    // reported as Failure and recorded to Crashlytics.
                    callback(Result.failure(NetworkServiceError.Failure(error)))
                    Firebase.crashlytics.recordException(error)
                    return
                }
            }
        }
        // On a failed refresh, the constructor's error is passed on instead of the refresh
        // exception.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }


}

// Enqueues the call only when the backend is reachable
private fun availabilityCallback(
    callback: (Result<Unit>) -> Unit,
    call: Call<Unit>
): (Boolean) -> Unit = { available ->
    if (available) {
        // Enqueue is asynchronous, so FinishTrainingCallback delivers the mapped result later.
        call.enqueue(FinishTrainingCallback(callback))
    } else {
        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
    }
}

// Maps the finish training response or failure to a Result
private class FinishTrainingCallback(
    private val callback: (Result<Unit>) -> Unit
) : Callback<Unit> {
    /**
     * Any 2xx status counts as success without reading the body, which a Unit response may not
     * have.
     */
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val status = response.raw().code

        callback(
            if (status in 200..299) {
                Result.success(Unit)
            } else when (status) {
                // For example, 401 maps to Unauthorized and 408 to a timeout with no cause.
                401 -> Result.failure(AuthenticationError.Unauthorized)
                408 -> Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(null)
                    )
                )
                else -> {
                    val body = response.errorBody()?.string()
                    var json: JsonElement? = null
                    // Parse failures and bodies that are not JSON objects are recorded to
                    // Crashlytics and leave both json and message null.
                    val message: String? = try {
                        json = JsonParser.parseString(body)
                        json?.asJsonObject?.get("message")?.asString
                    } catch (error: Throwable) {
                        Firebase.crashlytics.recordException(error)
                        json = null
                        null
                    }
                    // A 5xx status becomes ServerError. For other statuses, a missing message
                    // gives InvalidResponse, a message starting with the UNAUTHORIZED raw value
                    // (ignoring case) gives Unauthorized, and any other message is kept in
                    // InvalidResponse.
                    when (status) {
                        in 500..599 -> Result.failure(
                            NetworkServiceError.ServerError(
                                body,
                                message
                            )
                        )
                        else -> when {
                            message == null -> Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    status,
                                    body,
                                    json,
                                    null
                                )
                            )
                            (message.uppercase()).startsWith(
                                ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                            ) -> Result.failure(
                                AuthenticationError.Unauthorized
                            )
                            else -> Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    status,
                                    body,
                                    json,
                                    message
                                )
                            )
                        }
                    }
                }
            }
        )
    }

    /**
     * These are failures without an HTTP response: unknown host and socket timeout get specific
     * ConnectionFailure cases, and everything else becomes Failure.
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) {
        when (t) {
            is UnknownHostException -> callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.CannotResolveHost(t)
                    )
                )
            )
            is SocketTimeoutException -> callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(t)
                    )
                )
            )
            else -> {
                callback(
                    Result.failure(NetworkServiceError.Failure(t))
                )
            }
        }
    }
}
