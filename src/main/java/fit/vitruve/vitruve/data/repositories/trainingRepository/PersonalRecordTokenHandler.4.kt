/*
 * Handles the result of a token refresh for a personal record request. On success it registers the
 * new token as the FirebaseToken singleton and builds a fresh record request authorised with it.
 * If the device has network and the availability repository reports the backend reachable, it
 * sends that request. The response is classified into a Result the same way as in
 * EnqueueOnAvailable. The shared ObjectRef is then pointed at the new call. On refresh failure it
 * logs and hands the caller the original error instead of the refresh error.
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
import fit.vitruve.vitruve.data.models.training.RecordField
import fit.vitruve.vitruve.data.models.training.UserPersonalRecordValue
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
 * error is the failure that triggered the refresh, and is what the callback receives if the
 * refresh fails. The call holder is shared by reference so the new request becomes visible to
 * whoever holds it.
 */
class PersonalRecordTokenHandler(
    private val callback: (Result<UserPersonalRecordValue>) -> Unit,
    private val call: Ref.ObjectRef<Call<UserPersonalRecordValue>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val exerciseId: String,
    private val recordField: RecordField
) : (Result<String>) -> Unit {

    override fun invoke(it: Result<String>) {
        // Success and failure are exclusive, so either this block or the onFailure at the end
        // acts, never both.
        if (it.isSuccess) {
            val newToken = it.getOrThrow()
            try {
                // The token is registered before the request is built, so later lookups of
                // FirebaseToken return the refreshed value rather than the expired one.
                registerSingleton(langRef = FirebaseToken::class) { FirebaseToken(newToken) }
                // A new Call is needed because a Retrofit call cannot be re-sent and the old one
                // carries the previous authorisation header.
                val newCall: Call<UserPersonalRecordValue> =
                    repository.trainingServiceDataSource.getUserPersonalRecordValue(
                        BearerToken(newToken).toString(), exerciseId, recordField.rawValue
                    )

                val networkUtils = NetworkUtils()
                // With no network, the callback gets NetworkUnavailable at once. The availability
                // repository is not consulted and the request is never sent.
                if (!networkUtils.isNetworkAvailable()) {
                    callback(Result.failure(exception = NetworkServiceError.ConnectionError(connectionFailure = ConnectionFailure.NetworkUnavailable)))
                } else {
                    (getInjected(langRef = AvailabilityRepository::class) as AvailabilityRepository).isAvailable { availabilityCheckResult ->
                        if (availabilityCheckResult) {
                            // The response callbacks run later on Retrofit's side, outside the
                            // surrounding try, so exceptions thrown there are not turned into a
                            // Failure result.
                            newCall.enqueue(object : Callback<UserPersonalRecordValue> {
                                override fun onResponse(
                                    call: Call<UserPersonalRecordValue>,
                                    response: Response<UserPersonalRecordValue>,
                                ) {
                                    val statusCode: Int = response.raw().code
                                    // body() is null for non-2xx codes. A 2xx with an empty body
                                    // also leaves this null and, failing the success check below,
                                    // goes to the else branch.
                                    val responseBody: UserPersonalRecordValue? = response.body().takeIf { response.isSuccessful }


                                    return when {
                                        UserPersonalRecordValue::class == Unit::class && statusCode in 200..299 ->
                                            callback(
                                                Result.success(
                                                    Unit as UserPersonalRecordValue
                                                )
                                            )

                                        statusCode in 200..299 && responseBody != null -> callback(Result.success(responseBody))

                                        // Both 401 and 408 are decided from the status alone,
                                        // without reading the error body.
                                        statusCode == 401 -> callback(Result.failure(AuthenticationError.Unauthorized))

                                        statusCode == 408 -> callback(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.Timeout(null)
                                                )
                                            )
                                        )

                                        else -> {
                                            // The error body stream is consumed by string(), so it
                                            // is read here once and both the raw text and the
                                            // parsed form reuse it.
                                            val errorBody: String? = response.errorBody()?.string()
                                            var parsedErrorBody: JsonElement? = null
                                            // Parsing fails on a missing body, non-JSON text or a
                                            // non-object root such as a JSON array. Each of these
                                            // is recorded to Crashlytics and yields a null message
                                            // and a null parsed body.
                                            val errorMessage: String? = try {
                                                parsedErrorBody = JsonParser.parseString(errorBody)
                                                parsedErrorBody.asJsonObject["message"]?.asString
                                            } catch (unknownException: Throwable) {
                                                Firebase.crashlytics.recordException(unknownException)
                                                parsedErrorBody = null
                                                null
                                            }

                                            when {
                                                // For example, a 503 with body {"message":"x"} gives
                                                // ServerError with the raw body as message and "x"
                                                // as serverErrorMessage.
                                                statusCode in 500..599 -> callback(
                                                    Result.failure(
                                                        NetworkServiceError.ServerError(
                                                            message = errorBody,
                                                            serverErrorMessage = errorMessage
                                                        )
                                                    )
                                                )

                                                // For example, a 404 whose body is a JSON array
                                                // fails the object access, so it reaches this branch
                                                // as InvalidResponse(404, raw body, null, null).
                                                errorMessage == null -> callback(
                                                    Result.failure(
                                                        NetworkServiceError.InvalidResponse(
                                                            responseCode = statusCode,
                                                            message = errorBody,
                                                            body = parsedErrorBody,
                                                            serverError = null
                                                        )
                                                    )
                                                )

                                                // Both sides are upper-cased, so the prefix match
                                                // ignores case. A non-401 status whose message
                                                // starts with the UNAUTHORIZED value is still
                                                // reported as an authentication error.
                                                errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> callback(
                                                    Result.failure(
                                                        AuthenticationError.Unauthorized
                                                    )
                                                )

                                                else -> callback(
                                                    Result.failure(
                                                        NetworkServiceError.InvalidResponse(
                                                            responseCode = statusCode,
                                                            message = errorBody,
                                                            body = parsedErrorBody,
                                                            serverError = errorMessage
                                                        )
                                                    )
                                                )
                                            }
                                        }
                                    }
                                }

                                // Unresolvable hosts and socket timeouts keep their exception
                                // inside a specific ConnectionFailure. Any other throwable is
                                // wrapped unchanged.
                                override fun onFailure(call: Call<UserPersonalRecordValue>, t: Throwable) {
                                    when (t) {
                                        is UnknownHostException -> {
                                            callback(Result.failure(NetworkServiceError.ConnectionError(connectionFailure = ConnectionFailure.CannotResolveHost(hostException = t))))
                                        }

                                        is SocketTimeoutException -> {
                                            callback(Result.failure(NetworkServiceError.ConnectionError(connectionFailure = ConnectionFailure.Timeout(socketTimeoutException = t))))
                                        }

                                        else -> {
                                            callback(Result.failure(NetworkServiceError.Failure(originalError = t)))
                                        }
                                    }
                                }
                            })
                        } else {
                            // The device has network but the backend was reported unavailable, so
                            // no request is made.
                            callback(Result.failure(exception = NetworkServiceError.ConnectionError(connectionFailure = ConnectionFailure.BackendServerUnreachable)))
                        }
                    }
                }

                // This runs after the network check in both outcomes, including when nothing was
                // sent. It also runs before the availability callback may have fired, so the
                // holder is updated regardless of whether the request is ever sent.
                call.element = newCall
            } catch (throwable: Throwable) {
                // Only exceptions thrown synchronously in the try reach here, such as those from
                // registration, building the call or the network check. They are reported to the
                // callback and recorded.
                callback(Result.failure(NetworkServiceError.Failure(originalError = throwable)))
                Firebase.crashlytics.recordException(throwable)
            }
        }

        // The refresh's own exception is dropped. The callback receives the original error that
        // prompted the refresh.
        it.onFailure {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
