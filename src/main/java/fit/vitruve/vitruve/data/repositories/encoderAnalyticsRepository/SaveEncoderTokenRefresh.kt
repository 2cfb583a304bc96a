/*
 * Continues a create-device request after a token refresh. On success it registers the new token
 * as the FirebaseToken singleton and builds a new create call with a bearer token from it. It then
 * checks network and backend availability and stores the new call in the shared reference. On a
 * failed refresh it reports the original error given at construction.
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

internal class SaveEncoderTokenRefresh(
    private val callback: (Result<EncoderEntity>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<EncoderEntity>>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderEntity: EncoderEntity,
): (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrNull() as String
            // Any exception while registering, building or dispatching the retry is reported as a
            // generic Failure and recorded to Crashlytics.
            try {
                registerSingleton(FirebaseToken::class, SaveEncoderTokenProvider(newToken = newToken))
                val callRetry = repository.encoderAnalyticsDataSource.createDevice(BearerToken(newToken).toString(), encoderEntity)
                // When offline, the retry is never sent, yet it is still stored in callRef below.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected(AvailabilityRepository::class)
                        .isAvailable(
                            SaveEncoderAvailabilityCallback(
                                callback,
                                callRetry
                            )
                        )
                }
                callRef.element = callRetry
            } catch (error: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }
        // This holds a value only for a failed refresh. A successful refresh never reaches this
        // second callback, even when the retry setup threw.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
