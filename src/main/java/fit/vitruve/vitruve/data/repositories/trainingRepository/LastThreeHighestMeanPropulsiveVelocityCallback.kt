/*
 * Turns the result of the last-three-highest-mean-propulsive-velocity request into a `Result` and
 * passes it to the caller's function. `onResponse` maps HTTP codes and parsed error bodies to a
 * success or a typed error, and `onFailure` maps transport exceptions. On an error that qualifies
 * for a retry, it asks the injected authentication data source to refresh the token. It then
 * rebuilds the call through the repository's data source with the new bearer token, stores it in
 * the shared `callRef` and enqueues it with a new instance of this callback. The `retried` flag
 * limits `onResponse` to one refresh per chain.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.RepetitionDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import java.math.BigDecimal
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The caller's function gets exactly one result for each instance unless a retry is enqueued, in
 * which case the new instance delivers it. `callRef` is shared across the chain, so whoever holds
 * it sees the call currently in flight. `token` is only passed along unchanged, because retries
 * use the refreshed token instead.
 */
internal class LastThreeHighestMeanPropulsiveVelocityCallback(
    private val callback: (Result<List<RepetitionDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<RepetitionDto>>>,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val userId: String,
    private val exerciseUniqueName: String,
    private val liftWeight: BigDecimal
) : Callback<List<RepetitionDto>> {
    /**
     * Set to true only on instances created by the retry in `onResponse`. When it is true, a
     * qualifying error goes straight to `callback` instead of triggering another refresh.
     */
    private var retried = false

    override fun onResponse(
        call: Call<List<RepetitionDto>>,
        response: Response<List<RepetitionDto>>
    ) {
        // The body is read only for successful responses, so `body` is null for every error
        // response.
        val code = response.raw().code
        val body = if (response.isSuccessful) response.body() else null
        val result: Result<List<RepetitionDto>> = when {
            // Only taken when the expected body type is Unit
            List::class.java == Unit::class.java && code in 200..299 ->
                Result.success(Unit as List<RepetitionDto>)

            // A 2xx response with a null body falls through to the `else` branch and ends as an
            // `InvalidResponse` carrying that 2xx code.
            body != null && code in 200..299 -> Result.success(body)

            code == 401 -> Result.failure(AuthenticationError.Unauthorized)

            // There is no exception behind an HTTP 408, so the timeout carries no cause.
            code == 408 -> Result.failure(
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(
                        null
                    )
                )
            )

            else -> {
                // `string()` consumes the error body, so it is read once here and the same text is
                // reused for parsing and for every error built below.
                val errorBodyString = response.errorBody()?.string()
                var errorJson: JsonElement? = null
                val message = try {
                    // Text that is not JSON, or JSON that is not an object, throws. The catch
                    // records the exception in Crashlytics and resets `errorJson`, so an array
                    // that parsed before `asJsonObject` failed is not attached to the error.
                    errorJson = JsonParser.parseString(errorBodyString)
                    errorJson?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    Firebase.crashlytics.recordException(e)
                    errorJson = null
                    null
                }

                Result.failure(
                    when {
                        // Any 5xx code becomes a `ServerError`, whether or not a message was
                        // parsed.
                        code in 500..599 -> NetworkServiceError.ServerError(errorBodyString, message)

                        message == null -> NetworkServiceError.InvalidResponse(
                            code,
                            errorBodyString,
                            errorJson,
                            null
                        )

                        // The prefix match ignores letter case, so a non-5xx response such as a
                        // 403 whose message starts with `ErrorMessage.UNAUTHORIZED`'s raw value is
                        // reported as `Unauthorized`.
                        message.uppercase()
                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> AuthenticationError.Unauthorized

                        else -> NetworkServiceError.InvalidResponse(
                            code,
                            errorBodyString,
                            errorJson,
                            message
                        )
                    }
                )
            }
        }
        result.onSuccess { callback(Result.success(it)) }
        // A success has already been delivered on the line above, and this return stops it from
        // also reaching the error handling.
        val throwable = result.exceptionOrNull() ?: return

        // Refresh the token and retry on authentication or server errors
        val isCircuit =
            throwable is AuthenticationError.Unauthorized ||
                    (throwable is NetworkServiceError.InvalidResponse &&
                            (throwable.httpCode == 401 || throwable.httpCode in 500..599))
        if (isCircuit && !retried) {
            // If the refresh yields a null login result, the original error is delivered. If the
            // refresh fails, its own error is delivered instead of the original one.
            FirebaseAuthenticationDataSource::class.getInjected().refreshToken(true) { retryResult ->
                retryResult.onSuccess { loginResult ->
                    if (loginResult != null) {
                        // The new call is stored before it is enqueued, so `callRef` never points
                        // at the finished call while the retry runs.
                        callRef.element =
                            repository.trainingServiceDataSource.lastThreeHighestMeanPropulsiveVelocityRepetitions(BearerToken(loginResult).toString(), userId, exerciseUniqueName, liftWeight)
                        // The retry gets a fresh callback with the same arguments, including the
                        // same `token`, marked as retried. A retried 401 therefore goes to
                        // `callback` without another refresh.
                        callRef.element?.enqueue(
                            LastThreeHighestMeanPropulsiveVelocityCallback(
                                callback,
                                callRef,
                                repository,
                                token,
                                userId,
                                exerciseUniqueName,
                                liftWeight
                            ).apply { retried = true }
                        )
                    } else callback(Result.failure(throwable))
                }.onFailure { e: Throwable ->
                    callback(Result.failure(e))
                }
            }
        } else callback(Result.failure(throwable))
    }

    /**
     * Handles transport-level failures where no HTTP response arrived.
     */
    override fun onFailure(
        call: Call<List<RepetitionDto>>,
        t: Throwable
    ) {
        // An unresolved host and a socket timeout get specific connection errors, and every other
        // throwable is wrapped as `NetworkServiceError.Failure`.
        when (t) {
            is UnknownHostException -> Result.failure<List<RepetitionDto>>(
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.CannotResolveHost(
                        t
                    )
                )
            )

            is SocketTimeoutException -> Result.failure<List<RepetitionDto>>(
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(
                        t
                    )
                )
            )

            else -> Result.failure<List<RepetitionDto>>(NetworkServiceError.Failure(t))
        }
            .onSuccess { callback(Result.success(it)) }
            .onFailure { throwable ->
                // Refresh the token and retry on authentication or server errors
                val isCircuit =
                    throwable is AuthenticationError.Unauthorized ||
                            (throwable is NetworkServiceError.InvalidResponse &&
                                    (throwable.httpCode == 401 || throwable.httpCode in 500..599))

                if (isCircuit) {
                    val authDataSource: FirebaseAuthenticationDataSource = FirebaseAuthenticationDataSource::class.getInjected()
                    authDataSource.refreshToken(true) { retryResult ->
                        retryResult.onFailure {
                            // Unlike `onResponse`, a failed refresh here delivers the original
                            // error rather than the refresh error.
                            callback(Result.failure<List<RepetitionDto>>(throwable))
                        }.onSuccess {
                            callRef.element =
                                repository.trainingServiceDataSource.lastThreeHighestMeanPropulsiveVelocityRepetitions(
                                    BearerToken(it).toString(),
                                    userId,
                                    exerciseUniqueName,
                                    liftWeight
                                )
                            // The new callback is created without setting `retried`, so it starts
                            // with `retried` false.
                            callRef.element?.enqueue(
                                LastThreeHighestMeanPropulsiveVelocityCallback(
                                    callback,
                                    callRef,
                                    repository,
                                    token,
                                    userId,
                                    exerciseUniqueName,
                                    liftWeight
                                )
                            )
                        }
                    }
                } else
                    callback(Result.failure<List<RepetitionDto>>(throwable))
            }
    }
}
