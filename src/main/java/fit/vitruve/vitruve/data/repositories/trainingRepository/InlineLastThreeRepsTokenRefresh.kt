/*
 * Handles the result of a token refresh by re-issuing the repository's
 * lastThreeHighestMeanPropulsiveVelocityRepetitions request with the new token, and delivers a
 * Result<List<RepetitionDto>> to callback. The class is itself a (Result<String>) -> Unit, so it
 * is passed to the code doing the refresh and runs when that result arrives. On success it
 * registers the token and builds the call. It then checks device connectivity, asks
 * AvailabilityRepository whether the backend is reachable, and only then enqueues the call. The
 * response, or the transport failure, is mapped to success or to a typed error, and the built call
 * is written into callRef, a mutable holder shared with the caller.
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
import fit.vitruve.vitruve.data.models.training.RepetitionDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import java.math.BigDecimal
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * callback is the only channel for results and errors. error is what it receives when the refresh
 * itself fails. userId, exerciseUniqueName and liftWeight are passed unchanged to the re-issued
 * request.
 */
class InlineLastThreeRepsTokenRefresh(
    private val callback: (Result<List<RepetitionDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<RepetitionDto>>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val userId: String,
    private val exerciseUniqueName: String,
    private val liftWeight: BigDecimal
) : (Result<String>) -> Unit {

    /**
     * Both onSuccess and onFailure are attached to value, but a Result is either a success or a
     * failure, so only one of the two blocks runs per call.
     */
    override fun invoke(value: Result<String>) {
        // The new token is registered before any network check, so it stays registered even when
        // the request below is never sent.
        value.onSuccess { newToken ->
            try {
                // register new firebase token
                registerSingleton(FirebaseToken::class, FirebaseTokenFactory(newToken))

                // Building the Retrofit Call does not send it; nothing goes over the network until
                // enqueue, so the call can exist and be stored in callRef even when the checks
                // fail.
                val call = repository.trainingServiceDataSource
                    .lastThreeHighestMeanPropulsiveVelocityRepetitions(
                        BearerToken(newToken).toString(),
                        userId,
                        exerciseUniqueName,
                        liftWeight
                    )

                // check NetworkAvailable
                if (NetworkUtils().isNetworkAvailable().not()) {
                    // With no device network the call is never enqueued, and callback gets
                    // NetworkUnavailable at once.
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    // isAvailable reports backend reachability through a lambda; only a true value
                    // leads to enqueue, and false sends BackendServerUnreachable to callback.
                    getInjected(AvailabilityRepository::class)
                        .isAvailable { isAvailable ->
                            if (isAvailable.not()) {
                                callback(
                                    Result.failure(
                                        NetworkServiceError.ConnectionError(
                                            ConnectionFailure.BackendServerUnreachable
                                        )
                                    )
                                )
                            } else {
                                // enqueue runs the request asynchronously and later calls
                                // onResponse or onFailure, so exceptions thrown inside them are
                                // not caught by the surrounding try block.
                                call.enqueue(object : Callback<List<RepetitionDto>> {
                                    override fun onResponse(
                                        call: Call<List<RepetitionDto>>,
                                        response: Response<List<RepetitionDto>>
                                    ) {
                                        // The status comes from the raw OkHttp response, and the
                                        // body is read only for successful responses, so error
                                        // statuses leave body null.
                                        val code = response.raw().code
                                        val body = if (response.isSuccessful) response.body() else null

                                        val result: Result<List<RepetitionDto>> =
                                            when {
                                                List::class == Unit::class && code in 200..299 -> Result.success(
                                                    Unit as List<RepetitionDto>
                                                )
                                                // A 2xx status with a parsed body succeeds, even
                                                // when the list is empty. A 2xx status with a null
                                                // body matches none of the cases before else and is
                                                // handled there as an error response.
                                                body != null && code in 200..299 -> Result.success(
                                                    body
                                                )
                                                // 401 and 408 are decided by status alone, before
                                                // the error body is read.
                                                code == 401 -> Result.failure(
                                                    AuthenticationError.Unauthorized
                                                )
                                                code == 408 -> Result.failure(
                                                    NetworkServiceError.ConnectionError(
                                                        ConnectionFailure.Timeout(null)
                                                    )
                                                )
                                                else -> {
                                                    // The error body is read into a string once, because
                                                    // an OkHttp body can be consumed only once;
                                                    // errorString is then both parsed and passed on
                                                    // unchanged.
                                                    val errorString =
                                                        response.errorBody()?.string()
                                                    // This local error holds the parsed JSON and shadows
                                                    // the constructor's error, which is used only when
                                                    // the refresh fails.
                                                    var error: JsonElement?
                                                    var errorMessage: String?
                                                    try {
                                                        // Expects a JSON object with a string "message"
                                                        // field: {"message":"Bad weight"} gives errorMessage
                                                        // "Bad weight", and an object without "message"
                                                        // gives null.
                                                        error = JsonParser.parseString(
                                                            errorString
                                                        )
                                                        errorMessage =
                                                            error?.asJsonObject?.get("message")?.asString
                                                    } catch (e: Throwable) {
                                                        // Any parse or field-access exception, such as for a
                                                        // JSON array or a non-JSON body, is recorded and
                                                        // both values reset to null, so the mapping below
                                                        // still yields a Result.
                                                        Firebase.crashlytics.recordException(
                                                            e
                                                        )
                                                        error = null
                                                        errorMessage = null
                                                    }
                                                    when {
                                                        // Any 5xx status becomes ServerError before the
                                                        // message is tested; for example, 503 with
                                                        // {"message":"down"} gives ServerError(body,
                                                        // "down").
                                                        code in 500..599 ->
                                                            Result.failure(
                                                                NetworkServiceError.ServerError(
                                                                    errorString,
                                                                    errorMessage
                                                                )
                                                            )
                                                        // A non-5xx error with no readable message becomes
                                                        // InvalidResponse with the status, the raw body and
                                                        // any parsed JSON.
                                                        errorMessage == null -> Result.failure(
                                                            NetworkServiceError.InvalidResponse(
                                                                code,
                                                                errorString,
                                                                error,
                                                                null
                                                            )
                                                        )
                                                        // Ignoring case, a message that starts with
                                                        // ErrorMessage.UNAUTHORIZED's raw value maps to
                                                        // Unauthorized, so a status other than 401 can still
                                                        // end as an authentication failure.
                                                        errorMessage.uppercase()
                                                            .startsWith(
                                                                ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                                                            ) -> Result.failure(
                                                            AuthenticationError.Unauthorized
                                                        )
                                                        else -> {
                                                            // This branch calls callback itself and returns from
                                                            // onResponse, so callback(result) is skipped here;
                                                            // every other branch reaches callback through
                                                            // result.
                                                            return callback(
                                                                Result.failure(
                                                                    NetworkServiceError.InvalidResponse(
                                                                        code,
                                                                        errorString,
                                                                        error,
                                                                        errorMessage
                                                                    )
                                                                )
                                                            )
                                                        }
                                                    }
                                                }
                                            }

                                        callback(result)
                                    }

                                    override fun onFailure(
                                        call: Call<List<RepetitionDto>>,
                                        t: Throwable
                                    ) {
                                        // Transport failures are split by exception type: an
                                        // unresolvable host becomes CannotResolveHost and a socket
                                        // timeout becomes Timeout, and both keep the original
                                        // throwable.
                                        if (t is UnknownHostException) {
                                            callback(
                                                Result.failure(
                                                    NetworkServiceError.ConnectionError(
                                                        ConnectionFailure.CannotResolveHost(t)
                                                    )
                                                )
                                            )
                                        } else if (t is SocketTimeoutException) {
                                            callback(
                                                Result.failure(
                                                    NetworkServiceError.ConnectionError(
                                                        ConnectionFailure.Timeout(t)
                                                    )
                                                )
                                            )
                                        } else {
                                            // Any other throwable is wrapped in a generic Failure.
                                            callback(Result.failure(NetworkServiceError.Failure(t)))
                                        }
                                    }
                                })
                            }
                        }
                }
                // Runs whether or not the call is ever enqueued, so callRef can hold a call that
                // was never sent. It is skipped only when something earlier in the try block
                // throws.
                callRef.element = call
            } catch (e: Throwable) {
                // Catches exceptions thrown on this stack while invoke runs, such as from
                // registration, building the call or the checks. callback gets the failure first,
                // and Crashlytics records it afterwards.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // A failed refresh is logged, and callback receives the constructor's error; the refresh
        // failure itself is dropped.
        value.onFailure {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
