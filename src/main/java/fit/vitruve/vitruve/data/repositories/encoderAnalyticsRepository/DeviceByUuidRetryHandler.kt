/*
 * Handles the result of a token refresh for a device lookup by UUID. With a new token, it
 * registers the token as the injected FirebaseToken and builds a fresh lookup call. It then checks
 * device connectivity, then backend availability, and only then sends the call through
 * AvailabilityCallback. The shared reference is pointed at the new call so its holder sees the
 * replacement. A failed refresh, or an exception while preparing the call, ends in a failure
 * result.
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

// Repeats the device lookup once a refreshed token is available, or reports the original error.
internal class DeviceByUuidRetryHandler(
    private val callback: (Result<EncoderEntity>) -> Unit,
    private val call: Ref.ObjectRef<Call<EncoderEntity>>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val uuid: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            runCatching {
                // Registered first, so later injections of FirebaseToken yield the refreshed
                // value.
                registerSingleton(FirebaseToken::class, FirebaseTokenSupplier(newToken))

                val newCall = repository.encoderAnalyticsDataSource
                    .getDeviceByUUid(BearerToken(newToken).toString(), uuid)
                when {
                    // When the device is offline, this fails with NetworkUnavailable; the new call
                    // is built but never enqueued.
                    !NetworkUtils().isNetworkAvailable() ->
                        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))

                    else -> {
                        getInjected(AvailabilityRepository::class).isAvailable(
                            AvailabilityCallback(
                                callback = callback,
                                call = newCall
                            )
                        )
                    }
                }

                // Set on both branches, even when the call was not sent; skipped if an earlier
                // step threw.
                call.element = newCall
            }.onFailure {
                // Exceptions thrown while preparing the call are wrapped as a generic Failure and
                // also reported to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(it)))
                Firebase.crashlytics.recordException(it)
            }
        }
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // Reports the error that triggered the refresh, not the refresh failure itself.
            callback(Result.failure(error))
        }
    }
}
