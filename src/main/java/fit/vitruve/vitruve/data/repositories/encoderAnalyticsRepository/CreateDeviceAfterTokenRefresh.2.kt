/*
 * Retries creating a device once a token refresh has finished, using the refreshed token. On a
 * successful refresh it registers a provider that returns the new token for FirebaseToken, builds
 * the createDevice call with that token as a bearer header, and stores the call in callRef. Before
 * it enqueues the call, it checks for device connectivity and then backend availability. Responses
 * go through the repository's mapResponseToTypedResult, and transport failures become
 * ConnectionError or Failure results. If the refresh itself failed, the caller gets the error that
 * triggered the refresh.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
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
 * An instance is the handler for a token refresh result. Here, error is the failure to report if
 * the refresh fails, and callRef is shared with whoever holds the same reference to the in-flight
 * call.
 */
class CreateDeviceAfterTokenRefresh(
    private val callback: (Result<EncoderEntity>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<EncoderEntity>>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderEntity: EncoderEntity
) :
    (Result<String>) -> Unit {

    override fun invoke(newTokenResult: Result<String>) {
        if (newTokenResult.isSuccess) {
            try {
                // The `!!` cannot throw here, because isSuccess was checked and the result type is
                // a non-null String.
                val newToken = newTokenResult.getOrNull()!!
                val provider = NewFirebaseTokenProvider(newToken)
                // Registers a factory, so later getInjected(FirebaseToken::class) lookups produce
                // a FirebaseToken built from the refreshed token.
                registerSingleton(FirebaseToken::class, provider::invoke)
                // The call is built before the checks but only executed after both pass. When a
                // check fails, the call is never enqueued, though it is still stored in callRef.
                val call = repository.encoderAnalyticsDataSource.createDevice(
                    token = BearerToken(newToken).toString(),
                    encoderEntity = encoderEntity
                )
                val networkUtils = NetworkUtils()
                // If the device is offline, the caller gets NetworkUnavailable and the
                // availability repository is never queried.
                if (!networkUtils.isNetworkAvailable()) {
                    callback(
                        Result.failure(NetworkServiceError.ConnectionError(failure = ConnectionFailure.NetworkUnavailable))
                    )
                } else {
                    // Enqueueing happens inside the availability callback, so the request is sent
                    // only after the backend has been reported reachable.
                    getInjected(AvailabilityRepository::class).isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(Result.failure(NetworkServiceError.ConnectionError(failure = ConnectionFailure.BackendServerUnreachable)))
                            return@isAvailable
                        }
                        call.enqueue(object : Callback<EncoderEntity> {
                            override fun onResponse(
                                call: Call<EncoderEntity>,
                                response: Response<EncoderEntity>
                            ) {
                                // The raw HTTP status is passed on for every response, but the
                                // body is kept only for 2xx responses. Interpreting the pair is
                                // left to the repository's mapResponseToTypedResult.
                                val code = response.raw().code
                                val body =
                                    if (response.isSuccessful) response.body() else null
                                callback(mapResponseToTypedResult(code, body, response))
                            }

                            override fun onFailure(call: Call<EncoderEntity>, throwable: Throwable) {
                                // DNS failures become CannotResolveHost and socket timeouts become
                                // Timeout, each keeping the original exception. Every other
                                // throwable is wrapped as Failure.
                                when (throwable) {
                                    is UnknownHostException -> {
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    failure = ConnectionFailure.CannotResolveHost(
                                                        inner = throwable
                                                    )
                                                )
                                            )
                                        )
                                    }

                                    is SocketTimeoutException -> {
                                        callback(Result.failure(NetworkServiceError.ConnectionError(failure = ConnectionFailure.Timeout(inner = throwable))))
                                    }

                                    else -> {
                                        callback(Result.failure(NetworkServiceError.Failure(throwable)))
                                    }
                                }
                            }
                        })
                    }
                }
                // Assigned on both the offline and the online path.
                callRef.element = call
            } catch (throwable: Throwable) {
                // Catches exceptions thrown synchronously in the block above, reports them as
                // Failure and records them in Crashlytics. Exceptions thrown later inside the
                // Retrofit callbacks run outside this try.
                callback(Result.failure(NetworkServiceError.Failure(error = throwable)))
                Firebase.crashlytics.recordException(throwable)
            }
        }

        // This block is separate from the success block and runs only for a failed refresh,
        // because exceptionOrNull is null on success. It reports the stored original error rather
        // than the refresh exception.
        newTokenResult.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
