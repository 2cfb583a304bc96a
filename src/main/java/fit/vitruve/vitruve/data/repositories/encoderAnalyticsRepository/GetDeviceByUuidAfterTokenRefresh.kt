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

/**
 * Handles the result of refreshing the id token.
 * This callback registers the refreshed token and then makes the device request
 * to the backend.
 *
 * @property callback The original request callback to complete.
 * @property call Receives the request created after the token refresh.
 * @property error The network error to reflect could we not refresh the token.
 */
internal class GetDeviceByUuidAfterTokenRefresh(
    private val callback: (Result<EncoderEntity>) -> Unit,
    private val call: Ref.ObjectRef<Call<EncoderEntity>>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val uuid: String,
) : (Result<String>) -> Unit {

    /**
     * Exactly one branch runs. The callback is called here only on no network, a thrown exception
     * or a failed refresh; otherwise GetDeviceByUuidAfterRefreshAvailabilityHandler completes it.
     */
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val firebaseToken = result.getOrThrow()
            try {
                // From here on, FirebaseToken is registered to yield the refreshed token string.
                registerSingleton(FirebaseToken::class, GetDeviceByUuidAfterRefreshTokenProvider(firebaseToken))

                // Get the call
                val refreshedCall = repository.encoderAnalyticsDataSource.getDeviceByUUid(
                    BearerToken(firebaseToken).toString(),
                    uuid
                )

                // Call the backend only if there is network!
                if (!NetworkUtils().isNetworkAvailable()) {
                    val networkError = NetworkServiceError.ConnectionError(
                        ConnectionFailure.NetworkUnavailable,
                    )
                    // The call is built but not enqueued, so the backend is never contacted on
                    // this path.
                    callback(Result.failure(networkError))
                } else {
                    val availabilityRepository = getInjected<AvailabilityRepository>()
                    availabilityRepository.isAvailable(
                        GetDeviceByUuidAfterRefreshAvailabilityHandler(
                            callback = callback,
                            call = refreshedCall,
                        ),
                    )
                }

                // This runs even when the call was not enqueued, and is skipped if anything above
                // threw.
                call.element = refreshedCall
            } catch (exception: Throwable) {
                // A throw here gives one Failure result and one Crashlytics record. The return
                // skips the failure check below.
                return callback(Result.failure(NetworkServiceError.Failure(exception)))
                    .also { Firebase.crashlytics.recordException(exception) }
            }
        }

        if (result.isFailure) {
            Log.e("retrofit", "Could not refresh token")
            // The callback gets the error supplied at construction, not the refresh failure's
            // cause.
            return callback(Result.failure(error))
        }
    }
}
