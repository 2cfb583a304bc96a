/*
 * Continues a training fetch after an auth token refresh: given the refresh result, it either
 * retries the request for one training with the new token or reports the stored error. On success
 * it registers the new token for injection, builds a fresh Retrofit call, checks device
 * connectivity and then backend availability, and only then enqueues the call. The response or
 * transport failure is mapped into a Result of typed network errors and passed to callback. The
 * shared call holder is pointed at the retry call, so the caller's reference follows the newest
 * request.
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
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InlineTrainingTokenRefreshHandler(
    val callback: (Result<TrainingWithSetsDto>) -> Unit,
    val call: Ref.ObjectRef<Call<TrainingWithSetsDto>?>,
    val error: Throwable,
    val repository: DefaultTrainingRepository,
    val token: String,
    val trainingId: String
) : (Result<String>) -> Unit {
    /**
     * The success branch and the onFailure block are exclusive, so a refreshed token leads to a
     * retry and a failed refresh leads to the stored error.
     */
    override fun invoke(refreshResult: Result<String>) {
        if (refreshResult.isSuccess) {
            val newToken = refreshResult.getOrThrow()
            try {
                // The new token is registered before the retry call is built, so later injected
                // lookups of FirebaseToken see the refreshed value.
                registerSingleton(FirebaseToken::class) { FirebaseToken(newToken) }
                // Building the call does not send it; it is enqueued only after both availability
                // checks pass.
                val next = repository.trainingServiceDataSource.training(
                    bearerToken = BearerToken(newToken).toString(),
                    trainingId = trainingId
                )
                // Two gates run in order: local connectivity first, then the injected backend
                // availability check. Failing either one reports a ConnectionError without sending
                // the request.
                if (NetworkUtils().isNetworkAvailable()) {
                    val checker =
                        getInjected(AvailabilityRepository::class)
                    checker.isAvailable { available ->
                        if (available) {
                            next.enqueue(object : Callback<TrainingWithSetsDto> {
                                override fun onResponse(
                                    call: Call<TrainingWithSetsDto>,
                                    response: Response<TrainingWithSetsDto>
                                ) {
                                    // The raw HTTP code drives every branch below; the body is
                                    // read only for successful responses, so error payloads come
                                    // from errorBody instead.
                                    val statusCode = response.raw().code
                                    val body = if (response.isSuccessful) response.body() else null
                                    val result: Result<TrainingWithSetsDto> = when {
                                        TrainingWithSetsDto::class == Unit::class && statusCode in 200..299 -> {
                                            @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
                                            Result.success(Unit as TrainingWithSetsDto)
                                        }

                                        // A 2xx response without a body does not count as success
                                        // here. For example, a 204 with no body falls through to
                                        // the else branch and ends as InvalidResponse with that
                                        // status and no message.
                                        body != null && statusCode in 200..299 -> Result.success(body)

                                        // A 401 maps straight to Unauthorized without reading the
                                        // error body.
                                        statusCode == 401 -> Result.failure(AuthenticationError.Unauthorized)

                                        // A 408 becomes a Timeout with no cause, unlike a socket
                                        // timeout in onFailure, which carries the exception.
                                        statusCode == 408 -> Result.failure(
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.Timeout(null)
                                            )
                                        )

                                        else -> {
                                            // The error body is read once into a string, and that
                                            // string is reused for parsing and for the error
                                            // objects.
                                            val rawErrorBody = response.errorBody()?.string()
                                            var jError: JsonElement? = null
                                            var errorMessage: String? = null

                                            // The error body may carry a JSON object with a "message" field
                                            try {
                                                // If the body is not a JSON object, or message is
                                                // not a primitive, the accessors throw. The catch
                                                // then resets both values, so a partly parsed jError
                                                // is not kept.
                                                jError = JsonParser.parseString(rawErrorBody)
                                                errorMessage =
                                                    jError?.asJsonObject?.get("message")?.asString
                                            } catch (jsonEx: Throwable) {
                                                Firebase.crashlytics.recordException(jsonEx)
                                                jError = null
                                                errorMessage = null
                                            }

                                            // Any 5xx becomes ServerError with the raw body and
                                            // the parsed message, whatever the message says; the
                                            // Unauthorized check below applies only to other
                                            // codes.
                                            if (statusCode in 500..599) {
                                                Result.failure(
                                                    NetworkServiceError.ServerError(
                                                        rawErrorBody,
                                                        errorMessage
                                                    )
                                                )
                                            } else {
                                                // With no parsed message the result is
                                                // InvalidResponse with a null message. For example,
                                                // a 404 with body {} gives InvalidResponse(404,
                                                // "{}", that object, null).
                                                val apiError: Throwable =
                                                    errorMessage?.let {
                                                        // The match is a case-insensitive prefix match: a
                                                        // 403 whose message starts with the UNAUTHORIZED raw
                                                        // value, in any letter case, becomes Unauthorized,
                                                        // while any other message yields InvalidResponse
                                                        // carrying it.
                                                        if (it.uppercase()
                                                                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                                                        ) {
                                                            AuthenticationError.Unauthorized
                                                        } else {
                                                            NetworkServiceError.InvalidResponse(
                                                                statusCode,
                                                                rawErrorBody,
                                                                jError,
                                                                it
                                                            )
                                                        }
                                                    } ?: NetworkServiceError.InvalidResponse(
                                                        statusCode,
                                                        rawErrorBody,
                                                        jError,
                                                        null
                                                    )
                                                Result.failure(apiError)
                                            }
                                        }
                                    }
                                    // Each response produces exactly one callback call.
                                    callback(result)
                                }

                                override fun onFailure(
                                    call: Call<TrainingWithSetsDto>,
                                    t: Throwable
                                ) {
                                    // Transport failures are sorted by exception type: a DNS
                                    // failure becomes CannotResolveHost, a socket timeout becomes
                                    // Timeout with its cause, and anything else becomes Failure.
                                    when (t) {
                                        is UnknownHostException -> {
                                            val e =
                                                NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                                            callback(Result.failure(e))
                                        }

                                        is SocketTimeoutException -> {
                                            val e =
                                                NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                                            callback(Result.failure(e))
                                        }

                                        else -> callback(Result.failure(NetworkServiceError.Failure(t)))
                                    }
                                }
                            })
                        } else {
                            // The backend check answered false, so the retry call is never
                            // enqueued.
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable
                                    )
                                )
                            )
                        }
                    }
                } else {
                    // With no device connection the backend check is skipped entirely.
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                }
                // The holder is updated once the checks have been started, whether or not the call
                // was enqueued, so whoever shares the Ref sees this retry call instead of the
                // earlier one.
                call.element = next
            } catch (t: Throwable) {
                // This catches exceptions thrown while registering the token, building the call or
                // starting the checks. Exceptions inside the Retrofit callbacks occur later, after
                // enqueue, and are not caught here.
                callback(Result.failure(NetworkServiceError.Failure(t)))
                Firebase.crashlytics.recordException(t)
            }
        }
        // After logging, a failed refresh reports the error passed in at construction, not the
        // refresh failure itself.
        refreshResult.onFailure {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
