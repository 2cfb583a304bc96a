/*
 * Retries the exercise tags request after a token refresh, with the work split between the handler
 * class and a top-level function that builds the availability callback. invoke registers the
 * refreshed token and builds the call. When the device has a network, it hands
 * availabilityCallback the caller's callback and that call. The callback enqueues the request only
 * if the backend is reachable, then turns the HTTP status, body or transport failure into a Result
 * with AuthenticationError or NetworkServiceError. A failed refresh is reported with the error
 * given at construction.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseTag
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
 * Serves as the completion of a token refresh; callRef receives the retried call so that whoever
 * shares the reference can see it.
 */
class TagsTokenRefreshHandler(
    private val callback: (Result<ExerciseTag>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseTag>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
) : (Result<String>) -> Unit {
    /**
     * Invoked with the result of the operation.
     */
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow();
            try {
                registerSingleton(FirebaseToken::class) {
                    FirebaseToken(newToken)
                }

                // The retry is built with the refreshed token formatted by BearerToken, and it is
                // not sent yet.
                val call = repository.exerciseServiceDataSource.tags(BearerToken(newToken).toString());
                // Without a network the caller gets NetworkUnavailable, and the availability check
                // is skipped.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    // availabilityCallback captures this same callback and call, so the response
                    // reaches the original caller.
                    getInjected(AvailabilityRepository::class)
                        .isAvailable(availabilityCallback(callback, call))
                }
                // Stored whether or not the call ends up enqueued.
                callRef.element = call;
            } catch (e: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        val e = error

        // Only a failed refresh reaches this block. It logs the failure and reports the error
        // passed to the constructor rather than the refresh exception.
        result.exceptionOrNull()?.run {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(e))
        }
    }
}

/**
 * Enqueues the call once the backend is reachable and maps the response onto [callback].
 */
private fun availabilityCallback(
    callback: (Result<ExerciseTag>) -> Unit,
    call: Call<ExerciseTag>,
): (Boolean) -> Unit = { available ->
    if (!available) {
        // An unreachable backend ends the attempt here, and the call is never enqueued.
        callback(
            Result.failure(
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.BackendServerUnreachable
                )
            )
        )
    } else {
        call.enqueue(object : Callback<ExerciseTag> {
            override fun onResponse(call: Call<ExerciseTag>, response: Response<ExerciseTag>) {
                // Branching uses the raw status code, and the body is kept only for successful
                // responses.
                val statusCode = response.raw().code
                val body = if (response.isSuccessful) response.body() else null

                // Order is 2xx with a body, then 401, then 408, then parsing of the error body.
                // The value is never null, because the branch that delivers its own result returns
                // before assignment.
                val returnedValue: Result<ExerciseTag> =
                    if (Unit::class == ExerciseTag::class &&
                        statusCode in 200..299) {
                        val unit = Unit as Any as ExerciseTag;
                        Result.success(unit);
                    } else if (body != null && statusCode in 200..299) {
                        Result.success(body);
                    } else if (statusCode == 401) {
                        Result.failure<ExerciseTag>(AuthenticationError.Unauthorized);
                    } else if (statusCode == 408) {
                        Result.failure<ExerciseTag>(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.Timeout(null)
                            )
                        )
                    } else {
                        // Also reached by a 2xx response whose body is null.
                        val responseBodyString: String? = response.errorBody()?.string()
                        var jsonOptNullable: JsonElement?
                        var errorMessage: String?

                        try {
                            // Only a top-level "message" string is used. A parse or shape failure
                            // is recorded in Crashlytics and leaves both values null.
                            jsonOptNullable = JsonParser.parseString(responseBodyString);
                            errorMessage =
                                jsonOptNullable?.asJsonObject?.get("message")?.asString
                        } catch (e: Throwable) {
                            Firebase.crashlytics.recordException(e)
                            errorMessage = null;
                            jsonOptNullable = null;
                        }

                        // Any 5xx becomes ServerError; for example, a 500 with body
                        // {"message":"boom"} carries that body and the message "boom".
                        if (statusCode in 500..599) {
                            Result.failure<ExerciseTag>(
                                NetworkServiceError.ServerError(
                                    responseBodyString,
                                    errorMessage
                                )
                            )
                        } else if (errorMessage === null) {
                            // A missing message on a non-5xx status yields InvalidResponse with
                            // only the status and the raw body.
                            Result.failure<ExerciseTag>(
                                NetworkServiceError.InvalidResponse(
                                    statusCode,
                                    responseBodyString,
                                    jsonOptNullable,
                                    null
                                )
                            )
                        } else if (!errorMessage
                                .uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                            // Messages not starting with ErrorMessage.UNAUTHORIZED's raw value,
                            // compared in upper case, are reported as InvalidResponse that
                            // includes the message.
                            callback(
                                Result.failure<ExerciseTag>(
                                    NetworkServiceError.InvalidResponse(
                                        statusCode,
                                        responseBodyString,
                                        jsonOptNullable,
                                        errorMessage
                                    )
                                )
                            )
                            // Returns so that the callback at the end is not invoked a second
                            // time.
                            return
                        } else {
                            Result.failure<ExerciseTag>(AuthenticationError.Unauthorized)
                        }
                    };

                // One result reaches the caller per response.
                callback(returnedValue);
            }

            // UnknownHostException maps to CannotResolveHost and SocketTimeoutException maps to
            // Timeout with the cause. Any other throwable becomes Failure.
            override fun onFailure(call: Call<ExerciseTag>, t: Throwable) {
                if (t is UnknownHostException) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.CannotResolveHost(t)
                            )
                        )
                    )
                } else if (t is SocketTimeoutException) { // Timeout
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.Timeout(t)
                            )
                        )
                    )
                } else {
                    callback(Result.failure(NetworkServiceError.Failure(t)))
                }
            }
        })
    }
}
