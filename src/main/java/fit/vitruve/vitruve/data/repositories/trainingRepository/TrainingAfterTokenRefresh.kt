/*
 * Handles the result of a token refresh for a training fetch. On success it retries the training
 * request with the new token; on failure it reports the error that caused the refresh. The retry
 * first checks local connectivity through NetworkUtils, then asks the injected
 * AvailabilityRepository whether the backend is reachable, and only then enqueues the Retrofit
 * call. Responses and transport exceptions are mapped to NetworkServiceError or
 * AuthenticationError values and passed to the single callback. The retried call is also written
 * into the shared callRef, so whoever holds that reference sees the call now in use.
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
import fit.vitruve.vitruve.data.models.training.TrainingWithSetsDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * error is the failure from the first attempt and is reported only when the refresh itself fails.
 * callRef is shared with the caller and is overwritten with the retried call.
 */
class TrainingAfterTokenRefresh(
    private val callback: (Result<TrainingWithSetsDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<TrainingWithSetsDto>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String
    ) : (Result<String>) -> Unit {
    override fun invoke(tokenResult: Result<String>) {
        // A Result is either success or failure, so exactly one of onSuccess and the
        // exceptionOrNull branch below runs for a given tokenResult.
        tokenResult.onSuccess { newToken ->
            try {
                // Registers a factory for FirebaseToken, built from the refreshed value, before
                // the retry is issued.
                registerSingleton(FirebaseToken::class) {
                    FirebaseToken(newToken)
                }
                // The retry uses newToken, not the token field. It is built before the checks
                // below, so it is stored in callRef even when those checks fail.
                val retriedCall = repository.trainingServiceDataSource.training(BearerToken(newToken).toString(), trainingId)
                val networkUtils = NetworkUtils()
                // Offline is detected synchronously and reported as NetworkUnavailable, without
                // contacting the availability service.
                if (!networkUtils.isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository: AvailabilityRepository = getInjected(AvailabilityRepository::class)
                    // isAvailable answers through a callback, so the enqueue can happen after
                    // callRef has been assigned below.
                    availabilityRepository.isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                        } else {
                            retriedCall.enqueue(object : Callback<TrainingWithSetsDto> {
                                override fun onResponse(call: Call<TrainingWithSetsDto>, response: Response<TrainingWithSetsDto>) {
                                    // The code comes from the raw response. A 2xx code with a null
                                    // body falls through to error mapping; for example, a 204 with
                                    // no body ends up as InvalidResponse with a null message.
                                    val statusCode = response.raw().code
                                    val body: TrainingWithSetsDto? = if (response.isSuccessful) response.body() else null

                                    if (TrainingWithSetsDto::class == Unit::class && statusCode in 200..299) {
                                        @Suppress("UNCHECKED_CAST")
                                        callback(Result.success(Unit as TrainingWithSetsDto))
                                        return
                                    }

                                    if (body != null && statusCode in 200..299) {
                                        callback(Result.success(body))
                                        return
                                    }

                                    // 401 and 408 are mapped by code alone, before any error body
                                    // is read.
                                    val error: Throwable = when (statusCode) {
                                        401 -> AuthenticationError.Unauthorized
                                        408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                                        else -> {
                                            val rawErrorBody = response.errorBody()?.string()

                                            var json: JsonElement? = null
                                            var message: String? = null

                                            try {
                                                // Parsing throws on a missing, empty or non-object
                                                // body. The exception is recorded, and json and
                                                // message stay null, so the status code decides the
                                                // classification.
                                                json = JsonParser.parseString(rawErrorBody)
                                                message = json?.asJsonObject?.get("message")?.asString
                                            } catch (e: Throwable) {
                                                Firebase.crashlytics.recordException(e)
                                                json = null
                                            }

                                            when {
                                                // Order matters here. Any 5xx becomes ServerError
                                                // even if its message would match the unauthorized
                                                // prefix. After that, a 403 whose message starts
                                                // with ErrorMessage.UNAUTHORIZED's raw value, in any
                                                // letter case, becomes
                                                // AuthenticationError.Unauthorized, while a 404
                                                // without a readable message becomes InvalidResponse
                                                // with a null message.
                                                statusCode in 500..599 -> NetworkServiceError.ServerError(rawErrorBody, message)
                                                message == null -> NetworkServiceError.InvalidResponse(statusCode, rawErrorBody, json, null)
                                                message.uppercase()
                                                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> AuthenticationError.Unauthorized
                                                else -> NetworkServiceError.InvalidResponse(statusCode, rawErrorBody, json, message)
                                            }
                                        }
                                    }

                                    // This local error shadows the error field, which is used only
                                    // when the refresh fails.
                                    callback(Result.failure(error))
                                }

                                override fun onFailure(call: Call<TrainingWithSetsDto>, t: Throwable) {
                                    // Host lookup failures and socket timeouts keep their cause
                                    // inside ConnectionError; any other throwable is wrapped as
                                    // Failure.
                                    when (t) {
                                        is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
                                        is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
                                        else -> callback(Result.failure(NetworkServiceError.Failure(t)))
                                    }
                                }
                            })
                        }
                    }
                }
                callRef.element = retriedCall
            } catch (e: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // A failed refresh is logged, then reported with the original error rather than the
        // refresh exception.
        tokenResult.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
