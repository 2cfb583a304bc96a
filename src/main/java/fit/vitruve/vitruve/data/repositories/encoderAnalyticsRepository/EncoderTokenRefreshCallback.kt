/*
 * Resumes an encoder creation request once a token refresh finishes. On a new token it registers a
 * provider for that token, builds a createDevice call with it as a bearer header, and checks the
 * network. If the network is up, it hands the call to the availability check, which enqueues it.
 * The call is stored in the shared reference. A failed refresh reports the error passed in at
 * construction, not the refresh failure.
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

class EncoderTokenRefreshCallback(
    private val callback: (Result<EncoderEntity>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<EncoderEntity>?>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderEntity: EncoderEntity,
): (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                // The new token is registered before the call is built, so later injected lookups
                // of the token provider see it.
                registerSingleton(FirebaseTokenProvider(newToken))
                val call = repository.encoderAnalyticsDataSource.createDevice(BearerToken(newToken).toString(), encoderEntity)

                // If there is no network, the callback fails with NetworkUnavailable and the call
                // is never enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                }
                else {
                    getInjected(AvailabilityRepository::class).isAvailable(EncoderAvailabilityCallback(callback, call))
                }

                // The new call is stored in the shared reference, so code holding that reference
                // can reach it.
                callRef.element = call

            } catch (exception: Throwable) {
                // Any exception thrown while building or dispatching the call is reported to the
                // callback as Failure and recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(exception)))
                Firebase.crashlytics.recordException(exception)
            }
        }
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The caller receives the original error, not the refresh failure.
            callback(Result.failure(error))
        }
    }
}
