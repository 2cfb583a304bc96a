/*
 * Handles the result of a token refresh. On success, it registers the new token as the
 * FirebaseToken singleton and builds a getDeviceByUUid call with a bearer header. It then checks
 * the network and, through AvailabilityHandler, backend availability before that call is enqueued.
 * On failure, it reports the original error that caused the refresh. The shared Ref is updated
 * with the new call so its holder can reach the retried request.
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

class TokenRefreshCallback(
    private val callback: (Result<EncoderEntity>) -> Unit,
    private val call: Ref.ObjectRef<Call<EncoderEntity>>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val uuid: String
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                // Registered before the new call is built, so later lookups of FirebaseToken
                // resolve to the refreshed token.
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))
                val call = repository.encoderAnalyticsDataSource.getDeviceByUUid(
                    BearerToken(newToken).toString(),
                    uuid
                )

                // With no network, it fails immediately and the availability repository is never
                // consulted.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(AvailabilityHandler(callback, call))
                }

                // Written after the call is handed off, and also when the network was unavailable,
                // so the Ref holder sees the newest call object.
                this.call.element = call
            } catch (error: Throwable) {
                // Any exception from registration, call creation or availability dispatch reaches
                // the callback as a generic Failure and is also recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }

        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // Reports the error held in the constructor's error field, not the exception that made
            // the refresh fail.
            callback(Result.failure(error))
        }
    }
}
