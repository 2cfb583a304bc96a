/*
 * Receives the result of a token refresh and retries the training-sets update with the new token,
 * sending it itself once the network and backend availability checks pass. Every outcome reaches
 * the caller's callback as a Result. Success carries Unit, and failures are mapped to
 * authentication, connection, server or invalid-response errors. A failed refresh passes on the
 * original error rather than the refresh exception. callRef is set to the rebuilt call, so anyone
 * sharing that holder sees the retried request.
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
import fit.vitruve.vitruve.data.models.training.UpdateTrainingSetsDto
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

class TokenRetryUpdateCallback(private val callback: (Result<Any?>) -> Unit, private val callRef: Ref.ObjectRef<Call<Unit>>, private val error: Throwable, private val repository: DefaultTrainingRepository, private val token: String, private val trainingId: String, private val updatedTrainingSetsData: UpdateTrainingSetsDto) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        // isSuccess and a non-null exception are mutually exclusive, so exactly one of the two
        // blocks runs for each Result.
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                // The new token is registered as the FirebaseToken singleton before the request is
                // built. A throw here skips the request, and the catch below reports it as a
                // Failure.
                registerSingleton<FirebaseToken>(FirebaseTokenSupplier(newToken))
                val call =
                    repository.trainingServiceDataSource.updateTrainingSets(BearerToken(newToken).toString(), trainingId, updatedTrainingSetsData)

                // Network presence is checked before backend availability. With no network the
                // callback gets NetworkUnavailable and the call is never enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    // The availability answer arrives asynchronously in this lambda. If the
                    // backend is unavailable, the callback gets BackendServerUnreachable and the
                    // return stops the enqueue.
                    getInjected(AvailabilityRepository::class).isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))

                            return@isAvailable
                        }
                        call.enqueue(object : Callback<Unit> {
                            override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                                // The status comes from the raw OkHttp response, so it is
                                // available for error responses too.
                                val statusCode = response.raw().code
                                // The body is read only for successful responses. For anything
                                // else value stays null.
                                val value = if (response.isSuccessful) response.body() else null
                                when {
                                    // A 2xx response counts as success without a body when the expected type is Unit
                                    Unit::class.java == Unit::class.java && statusCode in 200..299 ->
                                        callback.invoke(Result.success(Unit))
                                    value != null && statusCode in 200..299 ->
                                        callback.invoke(Result.success(value))
                                    else -> {
                                        // Non-2xx codes are mapped here. A 401 gives Unauthorized,
                                        // and a 408 gives a Timeout with no cause attached because
                                        // no exception was thrown.
                                        when (statusCode) {
                                            401 ->
                                                callback.invoke(Result.failure(AuthenticationError.Unauthorized))
                                            408 ->
                                                callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                                            else -> {
                                                // The error body is read once and may be null. The
                                                // same text feeds the parse below and every error
                                                // result.
                                                val errorBodyText = response.errorBody()?.string()
                                                var errorMsg: String? = null
                                                var jsonObjectPayload: JsonElement? = null

                                                try {
                                                    // A body that is not JSON, or not a JSON object,
                                                    // throws. The exception is recorded,
                                                    // jsonObjectPayload is reset to null and errorMsg
                                                    // stays null.
                                                    jsonObjectPayload = JsonParser.parseString(errorBodyText)
                                                    errorMsg = jsonObjectPayload?.asJsonObject?.get("message")?.asString
                                                } catch (e: Throwable) {
                                                    Firebase.crashlytics.recordException(e)
                                                    jsonObjectPayload = null
                                                }

                                                when {
                                                    // Order matters here. Any 5xx becomes ServerError
                                                    // whatever its message, so a 503 with a "message"
                                                    // field is still a ServerError. Only non-5xx codes
                                                    // are checked for a missing message and then for the
                                                    // unauthorized prefix.
                                                    statusCode in (500..599) ->
                                                        callback.invoke(Result.failure(NetworkServiceError.ServerError(errorBodyText, errorMsg)))
                                                    errorMsg == null ->
                                                        callback.invoke(Result.failure(NetworkServiceError.InvalidResponse(statusCode, errorBodyText, jsonObjectPayload, null)))
                                                    // The prefix match ignores case, so a 403 whose
                                                    // message starts with the UNAUTHORIZED raw value is
                                                    // reported as Unauthorized rather than
                                                    // InvalidResponse.
                                                    errorMsg.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                                                        callback.invoke(Result.failure(AuthenticationError.Unauthorized))
                                                    else ->
                                                        callback.invoke(Result.failure(NetworkServiceError.InvalidResponse(statusCode, errorBodyText, jsonObjectPayload, errorMsg)))
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // This handles transport failures where no HTTP response arrived.
                            // Known exception types keep the throwable as their cause, and
                            // everything else becomes a generic Failure.
                            override fun onFailure(call: Call<Unit>, t: Throwable) {
                                when (t) {
                                    is UnknownHostException ->
                                        callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
                                    is SocketTimeoutException -> {
                                        callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
                                    }
                                    else ->
                                        callback.invoke(Result.failure(NetworkServiceError.Failure(t)))
                                }
                            }
                        })
                    }
                }

                // This runs right after the availability request is made, before its answer
                // arrives, and also when there was no network. In both cases callRef holds the
                // call even if it has not been enqueued.
                callRef.element = call
            } catch (e: Throwable) {
                // The callback is invoked before the exception is recorded, so the caller hears of
                // the failure even if recording fails.
                callback.invoke(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            // The caller receives the error that triggered the refresh, not the refresh's own
            // exception, which is only logged.
            callback.invoke(Result.failure(error))
        }
    }
}
