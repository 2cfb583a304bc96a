/*
 * Handles the result of a token refresh by retrying the device lookup for one uuid with the
 * renewed token, and reports the outcome through a single Result callback. On success it registers
 * the new token and builds a fresh getDeviceByUUid call. It then checks device connectivity and
 * backend availability, and it enqueues the call only when both pass. The enqueue callbacks map
 * transport exceptions and HTTP statuses onto ConnectionError, AuthenticationError, ServerError or
 * InvalidResponse failures, or onto a success that carries the body. The refreshed call is written
 * into the shared Ref holder, and on a failed refresh the error supplied at construction is passed
 * on instead.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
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
 * Serves as the completion of a token refresh. callback receives the final outcome, call is a
 * mutable holder shared with the creator that receives the replacement call, and error is the
 * failure reported when the refresh itself fails.
 */
data class DeviceByUuidTokenRefreshHandler(
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val uuid: String,
    private val call: Ref.ObjectRef<Call<EncoderEntity>>,
    private val error: Throwable,
    private val callback: (Result<EncoderEntity>) -> Unit
) : (Result<String>) -> Unit {
    /**
     * Runs the retry path for a successful refresh and the error path for a failed one; a Result
     * is never both, so exactly one branch runs per invocation.
     */
    override fun invoke(res: Result<String>) {
        if (res.isSuccess) {
            // The try guards only steps that run during this invocation; the enqueue callbacks run
            // after invoke has returned, so exceptions thrown inside them are not caught here.
            try {
                val newToken = res.getOrThrow()

                // Override the current firebase token with the renewed one
                registerSingleton(FirebaseToken::class) { FirebaseToken(newToken) }

                // Get a fresh copy of the call
                val refreshedCall =
                    repository.encoderAnalyticsDataSource.getDeviceByUUid(
                        BearerToken(
                            newToken
                        ).toString(), uuid
                    )

                // The token was registered before any connectivity check, so it stays stored even
                // when the retry below fails or never runs.
                val networkUtils = NetworkUtils()
                // Two checks run in order: device connectivity first, which reports
                // NetworkUnavailable, then backend reachability, which reports
                // BackendServerUnreachable; the request is sent only if both pass.
                if (networkUtils.isNetworkAvailable()) {
                    val availabilityRepository: AvailabilityRepository =
                        getInjected(AvailabilityRepository::class)

                    availabilityRepository.isAvailable { isBackendServerAccessible ->
                        if (!isBackendServerAccessible) {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable
                                    )
                                )
                            )
                        } else {
                            // Building the call earlier sent nothing; the request goes out only
                            // here, so when either check fails the call is created and stored but
                            // never executed.
                            refreshedCall.enqueue(object : Callback<EncoderEntity> {
                                override fun onFailure(call: Call<EncoderEntity>, t: Throwable) {
                                    // These failures have no HTTP response. An unresolved host
                                    // becomes CannotResolveHost and a socket timeout becomes
                                    // Timeout, each wrapping the exception, and any other
                                    // throwable becomes a generic Failure.
                                    when (t) {
                                        is UnknownHostException ->
                                            callback(
                                                Result.failure(
                                                    NetworkServiceError.ConnectionError(
                                                        ConnectionFailure.CannotResolveHost(t)
                                                    )
                                                )
                                            )

                                        is SocketTimeoutException ->
                                            callback(
                                                Result.failure(
                                                    NetworkServiceError.ConnectionError(
                                                        ConnectionFailure.Timeout(t)
                                                    )
                                                )
                                            )

                                        else -> callback(Result.failure(NetworkServiceError.Failure(t)))
                                    }
                                }

                                override fun onResponse(
                                    call: Call<EncoderEntity>,
                                    response: Response<EncoderEntity>
                                ) {
                                    // The status is read whether or not the call succeeded. The
                                    // body is taken only for 2xx responses, because Retrofit
                                    // leaves body null on errors and puts the payload in
                                    // errorBody.
                                    val statusCode = response.raw().code
                                    val body = when (response.isSuccessful) {
                                        true -> response.body()
                                        else -> null
                                    }
                                    when {
                                        // Calls typed as Unit succeed without a body
                                        (EncoderEntity::class == Unit::class && statusCode in 200..299) -> callback(Result.success(Unit as EncoderEntity))
                                        (body == null || statusCode !in 200..299) -> {
                                            // Chooses the failure by status. For example, 401
                                            // gives Unauthorized without reading the error body,
                                            // 408 gives a Timeout with no cause, 503 gives
                                            // ServerError, and a 404 or a 200 without a body falls
                                            // to the generic branch.
                                            callback(
                                                when (statusCode) {
                                                    401 -> Result.failure(AuthenticationError.Unauthorized)
                                                    408 -> Result.failure(
                                                        NetworkServiceError.ConnectionError(
                                                            ConnectionFailure.Timeout(
                                                                null
                                                            )
                                                        )
                                                    )

                                                    in (500..599) -> response.errorBody().let { error ->
                                                        var backendErrorPayload = error?.string()
                                                        // backendErrorPayload is the only read of the error
                                                        // body; ResponseBody.string() consumes the stream,
                                                        // so later code must use this copy.
                                                        var backendError: JsonElement? = null
                                                        var errorMessage: String? = null
                                                        // Only a top-level "message" string is extracted.
                                                        // {"message":"db down"} on a 503 gives
                                                        // ServerError(payload, "db down"), while a payload
                                                        // that parses as a JSON array throws at asJsonObject
                                                        // and leaves errorMessage null.
                                                        try {
                                                            backendError =
                                                                JsonParser.parseString(
                                                                    backendErrorPayload
                                                                )
                                                            errorMessage =
                                                                backendError?.asJsonObject?.get("message")?.asString
                                                        } catch (e: Throwable) {
                                                            // Parse errors are recorded but not rethrown, so a
                                                            // malformed error body still yields a ServerError
                                                            // that carries the raw text.
                                                            Firebase.crashlytics.recordException(e)
                                                            backendError = null
                                                        }
                                                        Result.failure(
                                                            NetworkServiceError.ServerError(
                                                                backendErrorPayload,
                                                                errorMessage
                                                            )
                                                        )
                                                    }

                                                    else -> {
                                                        // Covers the remaining statuses: 4xx codes other
                                                        // than 401 and 408, and 2xx responses with no body,
                                                        // for which errorBody is null and no remote message
                                                        // can be found.
                                                        response.errorBody().let { error ->
                                                            var backendErrorPayload =
                                                                error?.string()
                                                            var backendError: JsonElement? = null
                                                            var errorMessage: String? = null
                                                            try {
                                                                backendError =
                                                                    JsonParser.parseString(
                                                                        backendErrorPayload
                                                                    )
                                                                errorMessage =
                                                                    backendError?.asJsonObject?.get(
                                                                        "message"
                                                                    )?.asString
                                                            } catch (e: Throwable) {
                                                                Firebase.crashlytics.recordException(
                                                                    e
                                                                )
                                                                // The reset makes jsonError below null whenever
                                                                // extracting the message failed partway, for example
                                                                // when a JSON array parsed and asJsonObject then
                                                                // threw.
                                                                backendError = null
                                                            }
                                                            // Without a message the failure keeps the status,
                                                            // the raw payload and, if it parsed, the JSON; a 404
                                                            // with {"code":7} gives InvalidResponse(404,
                                                            // payload, that object, null).
                                                            if (errorMessage == null) {
                                                                Result.failure(
                                                                    NetworkServiceError.InvalidResponse(
                                                                        statusCode,
                                                                        backendErrorPayload,
                                                                        backendError,
                                                                        null
                                                                    )
                                                                )
                                                            } else {
                                                                // Uppercasing both sides makes this a
                                                                // case-insensitive prefix test, so a message that
                                                                // begins with ErrorMessage.UNAUTHORIZED's rawValue
                                                                // maps to Unauthorized even though the status was
                                                                // not 401.
                                                                when (errorMessage.uppercase()
                                                                    .startsWith(
                                                                        ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                                                                    )) {
                                                                    true -> Result.failure(
                                                                        AuthenticationError.Unauthorized
                                                                    )

                                                                    else -> Result.failure(
                                                                        NetworkServiceError.InvalidResponse(
                                                                            statusCode,
                                                                            backendErrorPayload,
                                                                            backendError,
                                                                            errorMessage
                                                                        )
                                                                    )
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            )
                                        }

                                        else -> callback(Result.success(body as EncoderEntity))
                                    }
                                }
                            })
                        }
                    }
                } else {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                }
                // Runs on both the available and unavailable paths, so the shared holder points at
                // the refreshed call even when it was never sent; it is skipped only if an earlier
                // step threw.
                call.element = refreshedCall
            } catch (e: Throwable) {
                // A synchronous failure in the steps above, such as building the call, is reported
                // as a generic Failure before being recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // On a failed refresh the caller gets the error captured at construction, not the refresh
        // exception, which is reduced to a fixed log line.
        if (res.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")

            // Broadcast error to caller
            callback(Result.failure(error))
        }
    }
}
