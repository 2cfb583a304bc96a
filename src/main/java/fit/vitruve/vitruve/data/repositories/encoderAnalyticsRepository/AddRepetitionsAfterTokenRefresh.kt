/*
 * Continues an addRepetitions request once a token refresh has finished, and reports the outcome
 * through one callback. When the refresh succeeds, the new token is registered for later lookups
 * and a fresh call is built with it. That call is then gated on device connectivity and on an
 * asynchronous backend availability check before it is enqueued. HTTP statuses and transport
 * exceptions are mapped to AuthenticationError or NetworkServiceError values. When the refresh
 * fails, the error that first prompted the refresh is passed on instead.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import okhttp3.ResponseBody

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.RepetitionsCountEntity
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
import java.util.Locale

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the completion handler of a token refresh: invoke receives either the refreshed token or
 * the refresh failure. callRef is shared with the caller and is overwritten with the rebuilt call.
 * error is what the callback receives if the refresh itself fails. encoderId and
 * repetitionsCountEntity are resent unchanged.
 */
class AddRepetitionsAfterTokenRefresh(
    private val callback: (Result<ResponseBody>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ResponseBody>>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderId: String,
    private val repetitionsCountEntity: RepetitionsCountEntity
) : (Result<String>) -> Unit {
    /**
     * Only one of the two blocks below acts, because onSuccess runs only for a success and
     * exceptionOrNull is non-null only for a failure.
     */
    override fun invoke(result: Result<String>) {
        result
            .onSuccess { newToken ->
                try {
                    // Registered before the call is built, so later FirebaseToken lookups yield
                    // the refreshed value. The request below carries newToken as its bearer
                    // header, not the token given to the constructor.
                    registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))
                    val call = repository.encoderAnalyticsDataSource.addRepetitions(
                        BearerToken(newToken).toString(),
                        encoderId,
                        repetitionsCountEntity
                    )
                    // An offline device fails fast with NetworkUnavailable. On this branch the
                    // built call is never enqueued, but it is still stored in callRef below.
                    if (!NetworkUtils().isNetworkAvailable()) {
                        callback(
                            Result.failure(
                                NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                            )
                        )
                    } else {
                        val availabilityRepository: AvailabilityRepository =
                            getInjected(AvailabilityRepository::class)
                        // The availability answer arrives through this lambda, so the enqueue and
                        // every later callback may happen after invoke has returned.
                        availabilityRepository.isAvailable { isAvailable ->
                            if (!isAvailable) {
                                callback(
                                    Result.failure(
                                        NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                                    )
                                )
                            } else {
                                call.enqueue(object : Callback<ResponseBody> {
                                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                                        val status = response.raw().code
                                        val body: ResponseBody? =
                                            if (response.isSuccessful) response.body() else null
                                        // Only a 2xx with a non-null body succeeds. Anything else,
                                        // including a 204 with no body, drops into the status
                                        // mapping.
                                        val result: Result<ResponseBody> =
                                            if (ResponseBody::class == Unit::class && status in 200 until 300) {
                                                // Unit-typed calls succeed on any 2xx status without a body
                                                Result.success(Unit as ResponseBody)
                                            } else if (body != null && status in 200 until 300) {
                                                Result.success(body)
                                            } else {
                                                // Reached for every non-2xx status and for a
                                                // bodiless 2xx. For example, a 204 has no error body
                                                // to parse and ends as InvalidResponse(204, null,
                                                // null, null).
                                                when (status) {
                                                    401 -> Result.failure(AuthenticationError.Unauthorized)
                                                    // A 408 response has no exception to wrap, hence
                                                    // Timeout(null), unlike the SocketTimeoutException
                                                    // case in onFailure.
                                                    408 -> Result.failure(
                                                        NetworkServiceError.ConnectionError(
                                                            ConnectionFailure.Timeout(null)
                                                        )
                                                    )
                                                    else -> {
                                                        val errorBody = response.errorBody()?.string()
                                                        var errorJson: JsonElement? = null
                                                        // A missing body, malformed JSON or a non-object
                                                        // makes parsing or asJsonObject throw. The catch
                                                        // records it and leaves errorJson and errorMessage
                                                        // null, so the error values still carry the raw
                                                        // errorBody text.
                                                        val errorMessage = try {
                                                            errorJson = JsonParser.parseString(errorBody)
                                                            errorJson?.asJsonObject?.get("message")?.asString
                                                        } catch (e: Throwable) {
                                                            Firebase.crashlytics.recordException(e)
                                                            errorJson = null
                                                            null
                                                        }
                                                        // A 503 yields ServerError(errorBody, errorMessage)
                                                        // whatever the message says, while a 403 is first
                                                        // checked for the unauthorized prefix.
                                                        when (status) {
                                                            in 500 until 600 -> Result.failure(
                                                                NetworkServiceError.ServerError(
                                                                    errorBody,
                                                                    errorMessage
                                                                )
                                                            )
                                                            else -> errorMessage
                                                                ?.takeIf {
                                                                    // This is a case-insensitive prefix match, and
                                                                    // Locale.ROOT keeps the uppercasing independent of
                                                                    // the device language. A 403 whose message starts
                                                                    // with the UNAUTHORIZED raw value is reported as
                                                                    // Unauthorized, just like a 401.
                                                                    it.uppercase(Locale.ROOT).startsWith(
                                                                        ErrorMessage.UNAUTHORIZED.rawValue.uppercase(
                                                                            Locale.ROOT
                                                                        )
                                                                    )
                                                                }
                                                                ?.let {
                                                                    Result.failure(AuthenticationError.Unauthorized)
                                                                }
                                                                ?: Result.failure(
                                                                    NetworkServiceError.InvalidResponse(
                                                                        status,
                                                                        errorBody,
                                                                        errorJson,
                                                                        errorMessage
                                                                    )
                                                                )
                                                        }
                                                    }
                                                }
                                            }
                                        callback(result)
                                    }

                                    // These are transport failures with no HTTP response. Host
                                    // lookup failures and socket timeouts get their own
                                    // ConnectionFailure, and any other throwable is wrapped as
                                    // Failure.
                                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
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
                                            else ->
                                                callback(Result.failure(NetworkServiceError.Failure(t)))
                                        }
                                    }
                                })
                            }
                        }
                    }
                    // Assigned on every branch of the success path, including the offline and
                    // unreachable ones. The assignment happens only after the availability check
                    // has been started.
                    callRef.element = call
                } catch (e: Throwable) {
                    // Catches any throw while registering the token, building the call, creating
                    // NetworkUtils or resolving AvailabilityRepository. The callback gets Failure
                    // before the exception is recorded.
                    callback(Result.failure(NetworkServiceError.Failure(e)))
                    Firebase.crashlytics.recordException(e)
                }
            }

        // The refresh failure itself is only logged. The caller receives the constructor's error,
        // so the outcome reads as the failure of the original request.
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
