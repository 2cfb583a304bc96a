/*
 * Handles the outcome of a token refresh for an encoder device request. On success it registers
 * the new token as the FirebaseToken singleton and builds a fresh device-by-UUID request with it.
 * It then runs that request through the network check and the backend availability check via
 * AvailabilityRetryHandler, and stores it in the shared call reference. On a failed refresh, the
 * error that triggered the refresh is reported instead.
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

import kotlin.jvm.internal.Ref

import retrofit2.Call

class TokenRefreshHandler(
    private val callback: (Result<EncoderEntity>) -> Unit,
    private val call: Ref.ObjectRef<Call<EncoderEntity>>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val uuid: String
) : (Result<String>) -> Unit {
    override fun invoke(it: Result<String>) {
        if (it.isSuccess) {
            try {
                // FirebaseTokenProvider wraps the refreshed token string for the singleton
                // registration.
                registerSingleton<FirebaseToken>(singleton = FirebaseTokenProvider(newToken = it.getOrThrow()))
                val newCall = repository.encoderAnalyticsDataSource.getDeviceByUUid(BearerToken(it.getOrThrow()).toString(), uuid)

                val networkUtils = NetworkUtils()
                // With no network the new call is never enqueued, and NetworkUnavailable is
                // reported.
                if (!networkUtils.isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected<AvailabilityRepository>().isAvailable(AvailabilityRetryHandler(callback = callback, call = newCall))
                }
                // The shared reference is set to the new call in both branches, even when it was
                // not enqueued.
                call.element = newCall
            } catch (exception: Throwable) {
                // Any exception from registration, request building or the availability lookup
                // becomes a Failure and is also recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(exception)))
                Firebase.crashlytics.recordException(exception)
            }
        }
        // This runs only for a failed refresh; the refresh exception is logged with a generic
        // message, and the original error is passed on instead.
        it.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
