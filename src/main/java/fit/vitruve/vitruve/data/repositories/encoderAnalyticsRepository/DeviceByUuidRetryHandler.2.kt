/*
 * Handles the outcome of a token refresh by repeating the device-by-uuid request with the new
 * token. On success the fresh token is registered as the FirebaseToken singleton and a new
 * bearer-authorized call is built. That call is sent only if the device has a network and the
 * AvailabilityRepository confirms the backend through BackendReachabilityHandler. On refresh
 * failure the caller gets the error passed at construction, not the refresh failure.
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

internal class DeviceByUuidRetryHandler(
    private val callback: (Result<EncoderEntity?>) -> Unit,
    private val call: Ref.ObjectRef<Call<EncoderEntity?>>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val uuid: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        result.onSuccess { freshToken ->
            try {
                registerSingleton(FirebaseToken::class) { RetryFirebaseTokenProvider(freshToken).invoke() }
                // The Authorization value is built from freshToken.
                val deviceByUUid = repository.encoderAnalyticsDataSource
                    .getDeviceByUUid(BearerToken(freshToken).toString(), uuid)
                val backendReachabilityHandler = BackendReachabilityHandler(
                    callback = callback,
                    call = deviceByUUid
                )

                // With no network the callback gets NetworkUnavailable at once, and the new call
                // is never enqueued.
                if (NetworkUtils().isNetworkAvailable()) {
                    getInjected(AvailabilityRepository::class).isAvailable(backendReachabilityHandler)
                } else {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                }
                // The shared reference is pointed at the new call in both branches, so its holder
                // sees the latest call even when that call was not sent.
                call.element = deviceByUUid
            } catch (error: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }

        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }

}
