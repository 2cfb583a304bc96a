/*
 * Retries the exercise tags request after a token refresh and reports the outcome through a single
 * result callback. On a successful refresh the handler registers the new token and builds the tags
 * call with it. It then checks device connectivity and backend availability, and enqueues the call
 * only when both pass. The Retrofit response or failure becomes a Result carrying
 * AuthenticationError or NetworkServiceError cases. When the refresh itself failed, the error
 * captured at construction is reported instead of the refresh error.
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
 * Serves as the completion function of a token refresh. callRef is shared with the caller and
 * receives the retried call, and error is what gets reported if the refresh fails.
 */
class TagsTokenRefreshFallbackHandler(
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
        // A successful refresh leads to the retry. The failure block further down does nothing in
        // that case, because exceptionOrNull() returns null on success.
        if (result.isSuccess) {
            // getOrThrow cannot throw here because isSuccess was already checked.
            val newToken = result.getOrThrow();
            try {
                // Registers the refreshed token as the FirebaseToken singleton before the retry is
                // built, so later lookups of FirebaseToken get the new value.
                registerSingleton(FirebaseToken::class) {
                    FirebaseToken(newToken)
                }

                // The call is only built here; nothing is sent until it is enqueued after both
                // checks pass.
                val call = repository.exerciseServiceDataSource.tags(BearerToken(newToken).toString());

                // With no network the retry is never enqueued and the caller gets
                // NetworkUnavailable.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    // Backend availability is checked through a callback, and the call is enqueued
                    // inside it only when available is true.
                    getInjected(AvailabilityRepository::class).isAvailable { available ->
                        if (!available) {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable
                                    )
                                )
                            )
                            // Returning from the lambda keeps an unreachable backend from also
                            // enqueuing the call.
                            return@isAvailable;
                        }

                        call.enqueue(object : Callback<ExerciseTag> {
                            override fun onResponse(call: Call<ExerciseTag>, response: Response<ExerciseTag>) {
                                // The raw HTTP status drives every branch below, not only
                                // isSuccessful.
                                val statusCode = response.raw().code
                                // A body is read only from successful responses; the error body is
                                // read separately further down.
                                var body = if (response.isSuccessful) response.body() else null

                                // Branches are tried in order. A 2xx with a body succeeds, 401
                                // maps to Unauthorized, 408 maps to a Timeout with no cause, and
                                // everything else goes through error-body parsing.
                                val returnedValue: (Result<ExerciseTag>)? =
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
                                        // A 2xx response whose body is null also ends up here,
                                        // because it matches none of the earlier branches.
                                        val responseBodyString: String? = response.errorBody()?.string()
                                        var jsonOptNullable: JsonElement?
                                        var errorMessage: String?

                                        try {
                                            // Takes the "message" field of a JSON object body; a
                                            // missing field leaves errorMessage null.
                                            jsonOptNullable = JsonParser.parseString(responseBodyString);
                                            errorMessage =
                                                jsonOptNullable?.asJsonObject?.get("message")?.asString

                                        } catch (e: Throwable) {
                                            // Bodies that fail to parse or are not JSON objects
                                            // are recorded in Crashlytics and treated as having no
                                            // JSON and no message.
                                            Firebase.crashlytics.recordException(e)
                                            errorMessage = null;
                                            jsonOptNullable = null;
                                        }

                                        // Any 5xx becomes ServerError with the raw body and the
                                        // parsed message, even when that message is null; for
                                        // example, a 503 with an empty body gives ServerError with
                                        // a null message.
                                        if (statusCode in 500..599) {
                                            Result.failure<ExerciseTag>(
                                                NetworkServiceError.ServerError(
                                                    responseBodyString,
                                                    errorMessage
                                                )
                                            )
                                        } else if (errorMessage === null) {
                                            // A non-5xx error with no readable message becomes
                                            // InvalidResponse carrying only the status and raw
                                            // body, for example a 404 whose body is not a JSON
                                            // object.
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

                                            // A message that does not start with
                                            // ErrorMessage.UNAUTHORIZED's raw value, compared in
                                            // upper case, is delivered here directly as
                                            // InvalidResponse with that message.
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
                                            // Leaves onResponse so the final callback below cannot
                                            // deliver a second result.
                                            return
                                        } else {
                                            // A non-5xx error whose message starts with the
                                            // unauthorized raw value is treated like a 401.
                                            Result.failure<ExerciseTag>(AuthenticationError.Unauthorized)
                                        }
                                    };


                                // Every branch that reaches this line yields a Result, so the
                                // assertion holds and the caller gets one result per response.
                                callback(returnedValue!!);
                            }

                            // Transport failures are split by exception type, which lets callers
                            // tell host-resolution failures and timeouts apart from other errors.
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
                                    // Any other throwable is wrapped unchanged in Failure.
                                    callback(Result.failure(NetworkServiceError.Failure(t)))
                                }
                            }
                        })
                    }
                }
                // The call is stored even when a connectivity check stops it from being enqueued.
                callRef.element = call;
            } catch (e: Throwable) {
                // An exception thrown while setting up the retry is reported to the caller as
                // Failure and recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        val e = error

        // Runs only when the refresh failed. It logs the failure and passes the constructor's
        // error to the callback, not the refresh exception.
        result.exceptionOrNull()?.run {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(e))
        }
    }
}
