/*
 * Continues a get-device-by-UUID request after a token refresh. On success it registers the new
 * token as a singleton and builds a new call with that token as a bearer header. It then checks
 * local network availability and server reachability before handing the call to
 * GetDeviceByUuidAvailabilityCallback. On refresh failure, the caller gets the error that caused
 * the refresh.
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

class GetDeviceByUuidRefreshCallback(
    private val callback: (Result<EncoderEntity?>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<EncoderEntity>>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val uuid: String
) : (Result<String>) -> Unit {
    override fun invoke(tokenResult: Result<String>) {
        // The map is used only for its side effects; its body runs only when the refresh
        // succeeded.
        tokenResult.map { refreshed ->
            try {
                // Retrying call
                registerSingleton(FirebaseToken::class, GetDeviceByUuidToken(refreshed))
                val retryCall = repository.encoderAnalyticsDataSource.getDeviceByUUid(BearerToken(refreshed).toString(), uuid)
                // With no local network, the caller fails with NetworkUnavailable and the
                // reachability check is skipped.
                if (!NetworkUtils().isNetworkAvailable()) {
                    val networkError = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure<EncoderEntity>(networkError))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        GetDeviceByUuidAvailabilityCallback(
                            callback,
                            retryCall
                        )
                    )
                }
                // The shared reference is switched to the retry call in both branches, so its
                // holder now sees the new call rather than the failed one.
                callRef.element = retryCall
            } catch (retryError: Throwable) {
                // Handle error during retry
                val networkError = NetworkServiceError.Failure(retryError)
                callback(Result.failure<EncoderEntity>(networkError))
                Firebase.crashlytics.recordException(retryError)
            }
        }

        // Handle the result of token refresh
        // The caller gets the error that triggered the refresh, not the refresh error itself.
        tokenResult.onFailure {
            // Token refresh failed, handle error
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure<EncoderEntity>(error))
        }
    }
}
