/*
 * Handles the result of a Firebase token refresh. On success it registers a FirebaseTokenSupplier
 * for the new token and rebuilds the device-by-UUID request with it. That request is enqueued
 * through AvailabilityEnqueuer only when the network is available. The new call is stored in the
 * shared Ref so the holder can reach the current request. On failure it logs and reports the error
 * that caused the refresh.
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

class TokenRefreshedHandler (
        val callback: (Result<EncoderEntity>) -> Unit,
        val call: Ref.ObjectRef<Call<EncoderEntity>?>,
        val error: Throwable,
        val repository: DefaultEncoderAnalyticsRepository,
        val token: String,
        val uuid: String
        ): (Result<String>) -> Unit {
    override fun invoke(info: Result<String>) {
        if (info.isSuccess) {
            val newToken = info.getOrThrow()
            try { // Register the refreshed token and rebuild the request
                // The new token is registered before the request is built, so later injections of
                // FirebaseToken see it.
                registerSingleton(FirebaseToken::class, FirebaseTokenSupplier(newToken))
                val deviceByUuid = repository.encoderAnalyticsDataSource
                		.getDeviceByUUid(BearerToken(newToken).toString(), uuid)

                // Availability check
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                                AvailabilityEnqueuer(callback, deviceByUuid)
                        )
                }
                // The Ref is updated even when the network is unavailable, as long as building the
                // request did not throw.
                call.element = deviceByUuid
            } catch (e: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }

        }
        // A Result holds either a value or an exception, so only one of the two branches runs.
        if (info.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            // The error that caused the refresh is reported, not the refresh's own exception.
            callback(Result.failure(this.error))
        }
    }

}
