/*
 * Handles a token refresh result by rebuilding the add-records request with the new token and
 * handing it to AddRecordsResendEnqueue once the device network check passes. It follows the same
 * order as RetryTokenRefreshHandler: register the new FirebaseToken, build the call, check the
 * network, then ask AvailabilityRepository. Mapping the response is left to
 * AddRecordsResendEnqueue. A failed refresh reports the error given at construction.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import okhttp3.ResponseBody
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.encoder.AddRecordsEntity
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
    private val callback: Function1<Result<ResponseBody>, Unit>,
    private val callRef: Ref.ObjectRef<Call<ResponseBody>>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderId: String,
    private val addRecordsEntity: AddRecordsEntity
) : Function1<Result<String>, Unit> {

    override fun invoke(tokenResult: Result<String>) {
        tokenResult.onSuccess { newToken ->
            try {
                // Registration comes first, so the refreshed token is registered even if building
                // or sending the request fails.
                registerSingleton<FirebaseToken> { FirebaseToken(newToken) }
                val call: Call<ResponseBody> = repository.encoderAnalyticsDataSource.addRecords(
                    BearerToken(newToken).toString(),
                    encoderId,
                    addRecordsEntity
                )
                val utils = NetworkUtils()
                // Without a device network the call is never handed on, and the callback fails
                // with NetworkUnavailable.
                if (!utils.isNetworkAvailable()) {
                    callback(Result.Companion.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    // AddRecordsResendEnqueue receives the call before it has run and decides,
                    // from backend availability, whether to send it.
                    getInjected<AvailabilityRepository>().isAvailable(AddRecordsResendEnqueue(callback, call))
                }
                // callRef gets the built call in both branches, including when the call was never
                // handed on.
                callRef.element = call
            } catch (e: Throwable) {
                // Failures while registering, building or scheduling become
                // NetworkServiceError.Failure and are recorded to Crashlytics.
                callback(Result.Companion.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // Reports the constructor's error rather than the refresh exception.
        tokenResult.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.Companion.failure(error)) }
    }
}
