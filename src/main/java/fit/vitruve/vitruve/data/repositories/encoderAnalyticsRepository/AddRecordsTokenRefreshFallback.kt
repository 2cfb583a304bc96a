/*
 * Reacts to a token refresh for an add-records request that failed. On success it records the new
 * token as the FirebaseToken provider. It then builds a fresh add-records call with that token as
 * bearer and, when the device has a network, hands the call to the availability repository to
 * enqueue. callRef is shared with whoever started the request and is pointed at the new call. A
 * failed refresh forwards the original error instead.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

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
import okhttp3.ResponseBody

internal class AddRecordsTokenRefreshFallback(
    private val callback: (Result<ResponseBody>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ResponseBody>?>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderId: String,
    private val addRecordsEntity: AddRecordsEntity
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            try {
                // Registered before the retry is built, so the refreshed token is the one stored
                // for FirebaseToken.
                registerSingleton(FirebaseToken::class, AddRecordsNewTokenProvider(result.getOrThrow()))

                val call = repository.encoderAnalyticsDataSource.addRecords(
                    BearerToken(result.getOrThrow()).toString(),
                    encoderId,
                    addRecordsEntity
                )

                val networkUtils = NetworkUtils()

                // Without a network the call is built but never dispatched, and the callback gets
                // NetworkUnavailable.
                if (!networkUtils.isNetworkAvailable()) {
                    val networkError =
                        NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)

                    callback(Result.failure(networkError))
                } else {
                    val availabilityRepository =
                        getInjected(AvailabilityRepository::class)

                    availabilityRepository.isAvailable(
                        AddRecordsAvailabilityHandler(
                            callback,
                            call
                        )
                    )
                }

                // Set even when no network was found, and after the availability check started, so
                // the ref holds the retried call whether or not it was enqueued.
                callRef.element = call
            } catch (throwable: Throwable) {
                // Any exception while registering, building or dispatching is reported as a
                // generic Failure and sent to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(throwable)))

                Firebase.crashlytics.recordException(throwable)
            }
        }

        // A successful refresh leaves exceptionOrNull() null, so only a failed refresh reaches
        // this. The error passed in, not the refresh exception, is forwarded.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")

            callback(Result.failure(error))
        }
    }
}
