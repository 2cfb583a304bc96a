/*
 * Finishes a training after an auth token refresh. The handler is invoked with the refresh result.
 * On success it registers the new token, builds the finish request with it, and sends the request
 * only if the device has a network and the availability repository reports the backend online.
 * Every outcome reaches the single callback as a Result<Unit>, with HTTP statuses and transport
 * exceptions mapped to AuthenticationError or NetworkServiceError cases. The built call is
 * published through callRef, and a failed refresh reports the error passed in at construction
 * rather than the refresh error.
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

/**
 * Built with the error that made the retry necessary, and then used as the callback that receives
 * the token refresh result.
 */
class FinishTrainingRetryTokenHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String
) : (Result<String>) -> Unit {
    /**
     * Only success is handled inside the when block; a failed refresh is handled by the check at
     * the end of the method.
     */
    override fun invoke(result: Result<String>) {
        when {
            result.isSuccess -> {
                val newToken = result.getOrThrow()
                try {
                    // The refreshed token is registered before the request is built, so the
                    // registration stays in place even if the finish request later fails.
                    registerSingleton<FirebaseToken> { FirebaseToken(newToken) }
                    // Built with the refreshed token rather than the constructor's token; the call
                    // is only created here, not executed.
                    val finishTraining =
                        repository.trainingServiceDataSource.finishTraining(
                            BearerToken(newToken)
                                .toString(), trainingId
                        )
                    // The local connectivity check runs first; when it fails, no request is sent
                    // and the availability repository is never asked.
                    if (!NetworkUtils().isNetworkAvailable()) {
                        callback(
                            Result.failure(
                                NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                            )
                        )
                    } else {
                        // Backend availability is queried only when the device reports a network,
                        // and the request is enqueued from inside that answer.
                        getInjected<AvailabilityRepository>().isAvailable { online ->
                            if (online) {
                                // Enqueue runs the request asynchronously, so the handlers below
                                // run after invoke has returned and outside the surrounding try.
                                finishTraining.enqueue(object : Callback<Unit> {
                                    override fun onResponse(
                                        call: Call<Unit>,
                                        response: Response<Unit>
                                    ) {
                                        // The raw status code drives the mapping: for example, 204
                                        // becomes success, 401 Unauthorized, 408 a timeout without
                                        // a cause, and 503 a server error.
                                        val status = response.raw().code

                                        val result = if (response.isSuccessful) response.body() else null

                                        callback(
                                            // Unit might be [null] in the success case
                                            if (Unit::class.java == Unit::class.java && status in 200..299) {
                                                Result.success(Unit)
                                            } else if (result != null && status in 200..299) {
                                                Result.success(result)
                                            } else when (status) {
                                                401 -> Result.failure(AuthenticationError.Unauthorized)
                                                408 -> Result.failure(
                                                    NetworkServiceError.ConnectionError(
                                                        ConnectionFailure.Timeout(null)
                                                    )
                                                )
                                                else -> {
                                                    // The error body is read as text once, and that same
                                                    // string feeds both the JSON parse and the error
                                                    // objects.
                                                    val body = response.errorBody()?.string()
                                                    var json: JsonElement? = null
                                                    // A JSON object with a string "message" yields that
                                                    // message. A body that fails to parse or is not an
                                                    // object is recorded to Crashlytics and leaves both
                                                    // json and message null. For example, {"code":7}
                                                    // keeps json but gives a null message.
                                                    val message: String? = try {
                                                        json = JsonParser.parseString(body)
                                                        json?.asJsonObject?.get("message")?.asString
                                                    } catch (error: Throwable) {
                                                        Firebase.crashlytics.recordException(error)
                                                        json = null
                                                        null
                                                    }
                                                    // Any 5xx status becomes ServerError whatever the
                                                    // message; all other statuses go on to the message
                                                    // checks below.
                                                    when (status) {
                                                        in 500..599 -> Result.failure(
                                                            NetworkServiceError.ServerError(
                                                                body,
                                                                message
                                                            )
                                                        )
                                                        else -> when {
                                                            // Example: a 422 whose body has no message becomes
                                                            // InvalidResponse with a null message, while a 403
                                                            // whose message starts with the UNAUTHORIZED raw
                                                            // value, ignoring case, becomes Unauthorized.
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


                                    // These are failures without an HTTP response: host lookup
                                    // errors and socket timeouts get their own ConnectionFailure
                                    // cases, and anything else is wrapped as Failure.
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
                                })
                                // Ends the lambda after enqueueing, so the unreachable-backend
                                // failure below is reported only when online is false.
                                return@isAvailable
                            }
                            return@isAvailable callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                        }
                    }
                    // The call is stored whether or not it was enqueued, including when the
                    // network check failed.
                    callRef.element = finishTraining
                } catch (error: Throwable) {
                    // Errors thrown while registering the token, building the call or running the
                    // checks synchronously are reported as Failure and also recorded to
                    // Crashlytics.
                    callback(Result.failure(NetworkServiceError.Failure(error)))
                    Firebase.crashlytics.recordException(error)
                    return
                }
            }
        }
        // After logging, a refresh failure is reported with the error given to the constructor,
        // not the refresh exception.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
