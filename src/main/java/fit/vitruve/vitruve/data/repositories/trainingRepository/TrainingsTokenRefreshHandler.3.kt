/*
 * Resumes a trainings request after a token refresh. On a successful refresh, it stores the new
 * token, rebuilds the trainings call with a bearer header from it and checks local network and
 * then backend availability. Only after both checks pass does it enqueue the call. The response is
 * mapped into a Result for the callback in the same way as TrainingsRetryAvailabilityHandler. The
 * built call is also placed in the shared Ref holder. A failed refresh is reported with the error
 * that triggered the refresh, not with the refresh exception.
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
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Date
import kotlin.jvm.internal.Ref
import retrofit2.Call

/**
 * The request parameters are captured so the trainings call can be rebuilt unchanged with the
 * refreshed token. error is the failure that led to the refresh, and it is what the callback
 * receives if the refresh itself fails.
 */
class TrainingsTokenRefreshHandler(private val callback: (Result<List<TrainingDto>>) -> Unit,
                                   private val ref: Ref.ObjectRef<Call<List<TrainingDto>>>,
                                   private val error: Throwable,
                                   private val repository: DefaultTrainingRepository,
                                   private val token: String,
                                   private val exerciseUniqueName: String,
                                   private val fromDate: Date?,
                                   private val toDate: Date?,
                                   private val page: Int?,
                                   private val limit: Int?,
                                   private val descendingOrder: Boolean): (Result<String>) -> Unit {

    override operator fun invoke(tokenResult: Result<String>) {
        if (tokenResult.isSuccess) {
            try {
                val firebaseToken = tokenResult.getOrThrow()
                // The factory is registered under FirebaseToken::class before the request is
                // built, so it stays registered even if a later step throws.
                registerSingleton(FirebaseToken::class, TrainingsFirebaseTokenFactory(firebaseToken))
                val bearerToken = BearerToken(firebaseToken).toString()
                // Date.time is in milliseconds, and the service is given whole seconds. For
                // example, 90_500 ms becomes 90. A null date stays null.
                val fromTs = fromDate?.let { it.time / 1000 }
                val toTs = toDate?.let { it.time / 1000 }
                val call = repository.trainingServiceDataSource.trainings(
                    bearerToken,
                    exerciseUniqueName,
                    fromTs,
                    toTs,
                    page,
                    limit,
                    descendingOrder,
                )

                // The local network check runs first. With no network, the callback gets
                // NetworkUnavailable, and neither the availability check nor the call runs.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository: AvailabilityRepository = getInjected(AvailabilityRepository::class)
                    // The call is enqueued only when the injected AvailabilityRepository reports
                    // true. False reports BackendServerUnreachable and leaves the call unsent.
                    availabilityRepository.isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                            return@isAvailable
                        }
                        call.enqueue(object: retrofit2.Callback<List<TrainingDto>> {
                            override fun onResponse(
                                call: retrofit2.Call<List<TrainingDto>>,
                                response: retrofit2.Response<List<TrainingDto>>
                            ) {
                                // A 2xx response with a body succeeds. 401 and 408 are mapped by
                                // code alone. Other codes read and parse the error body for a
                                // "message" field, and parse errors are recorded to Crashlytics
                                // with both values left null.
                                val statusCode = response.raw().code
                                val body = if (response.isSuccessful) response.body() else null

                                val result = when {
                                    body != null && statusCode in 200..299 -> Result.success(body)
                                    List::class == Unit::class && statusCode in 200..299 -> Result.success(Unit as List<TrainingDto>)
                                    statusCode == 401 -> Result.failure(AuthenticationError.Unauthorized)
                                    statusCode == 408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                                    else -> {
                                        val errorBody = response.errorBody()?.string()
                                        val (errorMessage: String?, jsonObject: JsonElement?) = try {
                                            val json = JsonParser.parseString(errorBody)
                                            json?.asJsonObject?.get("message")?.asString to json
                                        } catch (exception: Throwable) {
                                            Firebase.crashlytics.recordException(exception)
                                            null to null
                                        }
                                        when {
                                            // 5xx maps to ServerError with the parsed message. For
                                            // example, 500 with {"message":"x"} gives
                                            // ServerError(body, "x").
                                            statusCode in 500..599 -> Result.failure(NetworkServiceError.ServerError(errorBody, errorMessage))
                                            else -> {
                                                when {
                                                    // Non-5xx codes become InvalidResponse. A message
                                                    // that starts with the UNAUTHORIZED raw value,
                                                    // ignoring case, is reported as
                                                    // AuthenticationError.Unauthorized instead.
                                                    errorMessage == null -> Result.failure(NetworkServiceError.InvalidResponse(statusCode, errorBody, jsonObject, null))
                                                    errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> Result.failure(AuthenticationError.Unauthorized)
                                                    else -> {
                                                        errorMessage.uppercase()
                                                        Result.failure(NetworkServiceError.InvalidResponse(statusCode, errorBody, jsonObject, errorMessage))
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                callback(result)
                            }

                            // Failures without an HTTP response are mapped by type:
                            // UnknownHostException and SocketTimeoutException become connection
                            // errors, and anything else becomes Failure.
                            override fun onFailure(call: retrofit2.Call<List<TrainingDto>>, t: Throwable) {
                                val result = when (t) {
                                    is UnknownHostException -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t)))
                                    is SocketTimeoutException -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
                                    else -> Result.failure(NetworkServiceError.Failure(t))
                                }
                                callback(result)
                            }
                        })
                    }
                }
                // The holder receives the call on every path that reaches this line, including the
                // no-network path. This happens whether or not the call has been enqueued yet.
                ref.element = call
            } catch (exception: Throwable) {
                // An exception thrown while building the call or starting the checks is passed to
                // the callback as Failure first, then recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(exception)))
                Firebase.crashlytics.recordException(exception)
            }
        }
        // After a successful refresh, exceptionOrNull is null, so this block does nothing. A
        // failed refresh logs once and passes the original error to the callback.
        tokenResult.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
