/*
 * On a successful refresh, it publishes the new token through a registered provider and builds a
 * fresh exercise call authorised with that token. It then checks device connectivity and backend
 * availability before enqueuing the call. Responses and transport errors are mapped into
 * Result<ExerciseDto> in the same way as the first attempt. The rebuilt call is written back into
 * the shared callRef so that whoever holds the reference sees the new request. Any exception on
 * this path becomes a Failure and is recorded in Crashlytics.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.jvm.internal.Ref

/**
 * Receives the result of a token refresh: on success it stores the new token and re-issues the
 * exercise request, on failure it reports the original error.
 */
class ExerciseTokenRefreshHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
) : (Result<String>) -> Unit {
    /**
     * The two result checks are separate ifs rather than if/else; a Result is either success or
     * failure, so exactly one of them acts.
     */
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            // isSuccess was just checked, so a value is present here.
            val newToken = result.getOrNull()!!
            try {
                // Registration happens before the call is built, so later FirebaseToken lookups
                // through the injector yield the refreshed token.
                registerSingleton(FirebaseToken::class, NewFirebaseTokenProvider(newToken))
                // The call is built before any connectivity check, so callRef receives it even
                // when the request is never sent.
                val call = repository.exerciseServiceDataSource.exercise(BearerToken(newToken).toString(), exerciseId)
                // With no device network, the backend is not queried and the callback gets
                // NetworkUnavailable instead.
                if (NetworkUtils().isNetworkAvailable()) {
                    val availabilityRepo = getInjected(AvailabilityRepository::class)
                    // The label lets the unreachable branch leave only this lambda through
                    // return@AvailabilityCheck.
                    availabilityRepo.isAvailable AvailabilityCheck@ { isAvailable ->
                        if (!isAvailable) {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable
                                    )
                                )
                            )
                            return@AvailabilityCheck
                        }
                        call.enqueue(
                            object : Callback<ExerciseDto> {
                                override fun onResponse(
                                    call: Call<ExerciseDto>,
                                    response: Response<ExerciseDto>
                                ) {
                                    val raw = response.raw()
                                    val statusCode = raw.code
                                    val body = if (response.isSuccessful) response.body() else null
                                    // A Unit response type accepts a 2xx with no body; otherwise a
                                    // 2xx needs a non-null body to succeed.
                                    if (ExerciseDto::class == Unit::class && statusCode in 200..299) {
                                        @Suppress("UNCHECKED_CAST")
                                        callback(
                                            Result.success(Unit as ExerciseDto)
                                        )
                                    } else if (body != null && statusCode in 200..299) {
                                        callback(Result.success(body))
                                    } else {
                                        when (statusCode) {
                                            // A 401 on the retried call is reported as
                                            // Unauthorized; this handler makes no further refresh
                                            // attempt.
                                            401 -> callback(Result.failure(AuthenticationError.Unauthorized))

                                            408 -> callback(
                                                Result.failure(
                                                    NetworkServiceError.ConnectionError(
                                                        ConnectionFailure.Timeout(null)
                                                    )
                                                )
                                            )

                                            else -> {
                                                val bodyString = response.errorBody()?.string()
                                                var message: String? = null
                                                var jsonElement: JsonElement? = null

                                                // On a parse failure, the exception is recorded and
                                                // jsonElement is cleared, so a body that parsed but
                                                // was not an object is not passed on.
                                                runCatching {
                                                    jsonElement = JsonParser.parseString(bodyString)
                                                    message = jsonElement?.asJsonObject?.get("message")?.asString
                                                }.onFailure { throwable ->
                                                    Firebase.crashlytics.recordException(throwable)
                                                    jsonElement = null
                                                }

                                                // Server errors take precedence over the message
                                                // check, so a 500 whose message starts with the
                                                // unauthorized text is still a ServerError.
                                                val serviceError = if (statusCode in 500..599) {
                                                    NetworkServiceError.ServerError(jsonString = bodyString, errorMessage = message)
                                                } else if (message != null) {
                                                    if (message!!.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                                        callback(Result.failure(AuthenticationError.Unauthorized))
                                                        // This return exits onResponse of the anonymous
                                                        // Callback and skips the failure call below, so the
                                                        // callback fires once.
                                                        return
                                                    }
                                                    NetworkServiceError.InvalidResponse(statusCode = statusCode, jsonString = bodyString, jsonElement = jsonElement, errorMessage = message)
                                                } else {
                                                    NetworkServiceError.InvalidResponse(statusCode = statusCode, jsonString = bodyString, jsonElement = jsonElement, errorMessage = null)
                                                }

                                                callback(Result.failure(serviceError))
                                            }
                                        }
                                    }
                                }

                                // These are transport failures without an HTTP response, mapped
                                // the same way as for the first attempt.
                                override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
                                    if (t is UnknownHostException) {
                                        callback(Result.failure<ExerciseDto>(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.CannotResolveHost(t)
                                                )
                                            )
                                        )
                                    } else if (t is SocketTimeoutException) {
                                        callback(Result.failure<ExerciseDto>(
                                                NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                                            )
                                        )
                                    } else {
                                        callback(Result.failure<ExerciseDto>(NetworkServiceError.Failure(t)))
                                    }
                                }
                            })
                    }
                } else {
                    callback(Result.failure<ExerciseDto>(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        )
                    )
                }

                // enqueue does not wait for the response, so the shared reference is updated while
                // the retried request may still be in flight.
                callRef.element = call
            } catch (throwable: Throwable) {
                // Catches throws from registration, building the call or the availability lookup;
                // callRef is then left unchanged, and the callback is told before the throwable is
                // recorded.
                callback(Result.failure(NetworkServiceError.Failure(throwable)))
                Firebase.crashlytics.recordException(throwable)
            }
        }
        // Reached only by a failed refresh: the caller receives the original error given to the
        // constructor, and the refresh's own exception is not passed on.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
