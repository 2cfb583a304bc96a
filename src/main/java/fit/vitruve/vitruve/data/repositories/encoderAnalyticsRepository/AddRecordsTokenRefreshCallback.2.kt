/*
 * Continues an add-records upload once a token refresh finishes. On a new token, it registers that
 * token for injection and rebuilds the request with a new bearer header. With a network present,
 * it passes the call to the availability check, which sends it; without a network, it fails with
 * NetworkUnavailable. A failed refresh reports the error given at construction. The shared call
 * reference is updated so that its holder sees the rebuilt request.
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

class AddRecordsTokenRefreshCallback(
    private val callback: (Result<Any>) -> Unit,
    private val call: Ref.ObjectRef<Call<ResponseBody>?>,
    private val error: Throwable,
    private val encoderAnalyticsRepository: DefaultEncoderAnalyticsRepository,
    private val auth: String,
    private val encoderId: String,
    private val addRecordsEntity: AddRecordsEntity
): (Result<String>) -> Unit {

    /**
     * Exactly one of the two blocks below runs, because a Result is either a success or a failure.
     */
    override operator fun invoke(refreshResult: Result<String>) {
        if (refreshResult.isSuccess) {
            val newToken = refreshResult.getOrThrow()
            try {
                registerSingleton(FirebaseToken::class, AddRecordsFirebaseTokenProvider(newToken))
                val newCall = encoderAnalyticsRepository.encoderAnalyticsDataSource.addRecords(BearerToken(accessToken = newToken).toString(), encoderId = encoderId, body = addRecordsEntity)
                if (!NetworkUtils().isNetworkAvailable())
                    callback(
                Result.failure<ResponseBody>(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.NetworkUnavailable
                    )
                )
            ) else getInjected<AvailabilityRepository>().isAvailable(
                    AddRecordsAvailabilityCallback(
                        callback,
                        newCall
                    )
                )
                // This is set even when the network check failed, and only after the availability
                // check has been started.
                call.element = newCall
            } catch (networkServiceError: Throwable) {
                // Any throwable raised while registering, building or dispatching ends in
                // NetworkServiceError.Failure and is also recorded in Crashlytics.
                callback(Result.failure<ResponseBody>(NetworkServiceError.Failure(networkServiceError)))
                Firebase.crashlytics.recordException(networkServiceError)
            }
        }
        if (refreshResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            // The caller gets the error given at construction, not the exception from the refresh.
            callback(Result.failure<ResponseBody>(error))
        }
    }
}
