/*
 * Finishes a training delete after a token refresh: it is called with the refresh result and
 * either reports the error that triggered the refresh or retries the delete. On success it
 * registers the refreshed token under FirebaseToken and builds a new deleteTraining call with that
 * token. It stores the call in callRef and enqueues it only once the device has a network and
 * AvailabilityRepository reports the backend reachable. The Retrofit response, or the transport
 * failure, is mapped to a Result<Unit> and handed to callback. A failed refresh skips all of this
 * and reports the constructor's error.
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
 * Handles the result of a token refresh done for deleting a training.
 * On success the refreshed token is registered and the delete call is sent again (webservice retry).
 * If the refresh fails, the original error is reported to the callback.
 */
class DeleteTrainingAfterTokenRefresh(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String,
): (Result<String>) -> Unit {
    /**
     * Only one of the two handlers below runs, depending on whether the refresh produced a token.
     */
    override fun invoke(result: Result<String>) {

        result.onSuccess {
            try {
                val newToken = it
                // Registers, under the FirebaseToken key, a provider whose invoke wraps the
                // refreshed token in a new FirebaseToken on every call.
                registerSingleton(FirebaseToken::class, DeleteTrainingNewTokenProvider(newToken))
                // The retry targets the same trainingId, and only the token argument changes,
                // built through BearerToken from the refreshed value. Building the call does not
                // send it.
                val call = repository.trainingServiceDataSource.deleteTraining(
                    BearerToken(newToken).toString(),
                    trainingId
                )
                // Runs when AvailabilityRepository answers: true sends the call, and false fails
                // with BackendServerUnreachable without any request. Its response mapping is the
                // same as in DeleteTrainingAvailabilityCallback.
                fun onAvailable(isAvailable: Boolean) {
                    if (isAvailable) {
                        call.enqueue(object : Callback<Unit> {
                            override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                                val code = response.raw().code
                                val respBody =
                                    if (response.isSuccessful) response.body() else null

                                @Suppress(
                                    "USELESS_IS_CHECK"
                                )
                                // The first branch's type check always holds, so every 2xx status,
                                // e.g. a 204 with no body, yields success. Every non-2xx status
                                // falls to the error branch.
                                val result = when {
                                    // If the response body is represented by Unit, any 2xx code counts as success.
                                    Unit is Unit && code in 200..299 -> Result.success(Unit)

                                    // Otherwise a call only succeeds with a 2xx code and a non-null body.
                                    respBody == null || code !in 200..299 -> {
                                        // If no success codes, see if the issue is that the user is not authorized to perform this operation
                                        if (code == 401) {
                                            // A 401 maps straight to Unauthorized without reading
                                            // the error body.
                                            Result.failure(AuthenticationError.Unauthorized)
                                        } else if (code == 408) {
                                            // A 408 is treated as a timeout, and because no
                                            // exception exists here the cause is null.
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.Timeout(null)
                                                )
                                            )
                                        } else {
                                            // If not unauthorized, look for a message in the response body, in a field called "message".
                                            // This network call could return a value explicitly, representing the error, in which case
                                            // surface this error message.
                                            var errorResponse: String? = null
                                            var jsonRepresentation: JsonElement? = null
                                            var castedValue: String? = null
                                            // An OkHttp body can be read only once, so its text is
                                            // kept in errorResponse and reused for every error
                                            // built below.
                                            errorResponse = response.errorBody()?.string()
                                            // If parsing fails, for example because the body is
                                            // plain text or a JSON array so asJsonObject throws,
                                            // the exception is recorded. Both parsed values are
                                            // then null, which leaves only the raw text.
                                            try {
                                                jsonRepresentation =
                                                    JsonParser.parseString(errorResponse)
                                                castedValue = jsonRepresentation?.asJsonObject?.get("message")?.asString
                                            } catch (err: Throwable) {
                                                Firebase.crashlytics.recordException(err)
                                                jsonRepresentation = null
                                                castedValue = null
                                            }

                                            // Any 5xx becomes ServerError even when a message
                                            // exists. For example, a 503 with {"message":"down"}
                                            // gives ServerError(raw text, "down").
                                            if (code in 500..599) {
                                                Result.failure(NetworkServiceError.ServerError(errorResponse, castedValue))
                                            } else if (castedValue != null) {
                                                // Both strings are uppercased, so the prefix test
                                                // ignores case. A non-5xx response whose message
                                                // starts with ErrorMessage.UNAUTHORIZED.rawValue in
                                                // any casing is reported as Unauthorized, whatever
                                                // its status code.
                                                val capitalizedCastedValue = castedValue.uppercase()
                                                val capitalizedRawMessage = ErrorMessage.UNAUTHORIZED.rawValue.uppercase();
                                                if (capitalizedCastedValue.startsWith(capitalizedRawMessage)) {
                                                    Result.failure(AuthenticationError.Unauthorized)
                                                } else {
                                                    // This branch delivers its failure itself and
                                                    // returns, so the shared callback(result) at the end
                                                    // of onResponse is skipped for it.
                                                    callback(
                                                        Result.failure(
                                                            NetworkServiceError.InvalidResponse(
                                                                code,
                                                                errorResponse,
                                                                jsonRepresentation,
                                                                castedValue
                                                            )
                                                        )
                                                    )
                                                    return
                                                }
                                            } else {
                                                // No message field was read, e.g. a 404 with a
                                                // non-JSON body. InvalidResponse keeps the code, the
                                                // raw text and whatever tree was parsed.
                                                Result.failure(
                                                    NetworkServiceError.InvalidResponse(
                                                        code,
                                                        errorResponse,
                                                        jsonRepresentation,
                                                        null
                                                    )
                                                )
                                            }
                                        }
                                    }
                                    else -> Result.success(respBody)
                                }
                                // Delivers the outcome of every branch that did not already
                                // return.
                                callback(result)
                            }

                            // No HTTP response arrived here. Unknown host and socket timeout
                            // become ConnectionError with the exception kept as cause, and any
                            // other throwable is wrapped in Failure.
                            override fun onFailure(call: Call<Unit>, t: Throwable) {
                                callback(
                                    Result.failure(
                                        when (t) {
                                            is UnknownHostException -> NetworkServiceError.ConnectionError(
                                                ConnectionFailure.CannotResolveHost(t)
                                            )

                                            is SocketTimeoutException -> NetworkServiceError.ConnectionError(
                                                ConnectionFailure.Timeout(t)
                                            )

                                            else -> NetworkServiceError.Failure(t)
                                        }
                                    )
                                )
                            }
                        })
                    } else {
                        callback(
                            Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable))
                        )
                    }
                }
                // Device connectivity is checked first. When it is missing, the backend
                // availability check is never started and the call is never enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable))
                    )
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        ::onAvailable
                    )
                }
                // This runs in both branches after the checks have been started, so callRef holds
                // the retried call even when it is never sent.
                callRef.element = call
            } catch (e: Throwable) {
                // Catches exceptions from the token registration, the call building and the start
                // of the checks. The Retrofit callbacks run later, after enqueue returns, so they
                // are not covered. The caller is told before the exception is recorded.
                callback(
                    Result.failure(NetworkServiceError.Failure(e))
                )
                Firebase.crashlytics.recordException(e)
            }
        }

        // A failed refresh only produces a log line. The caller receives the error passed to the
        // constructor, not the refresh failure.
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            callback(
                Result.failure(error)
            )
        }
    }
}
