/*
 * Does the same token-refresh follow-up as AddRepetitionsTokenHandler, with the availability and
 * response handling moved into a separate object. On a refreshed token, it registers a
 * RetryFirebaseTokenProvider built from that token for FirebaseToken and builds the
 * add-repetitions call with the new bearer token. If the device has network, it passes the
 * callback and call to a RetryAvailabilityCallback, which receives the backend availability
 * answer. The call is stored in callHolder whether or not it is sent, and a failed refresh hands
 * the caller originalError.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import okhttp3.ResponseBody

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.RepetitionsCountEntity
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

internal class AddRepetitionsTokenHandlerRetry(
    private val callback: (Result<ResponseBody>) -> Unit,
    private val callHolder: Ref.ObjectRef<Call<ResponseBody>>,
    private val originalError: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderId: String,
    private val repetitionsCountEntity: RepetitionsCountEntity
) : (Result<String>) -> Unit {

    override fun invoke(refreshResult: Result<String>) {
        refreshResult.onSuccess {
            try {
            // The new token from the refresh result, not the token field, is what gets registered
            // here and used for the bearer header below.
            registerSingleton(FirebaseToken::class, RetryFirebaseTokenProvider(newToken = it))

            val call =  repository.encoderAnalyticsDataSource.addRepetitions(
                BearerToken(it).toString(),
                encoderId,
                repetitionsCountEntity
            )

            // Without local network, the call is built and stored but not sent, and the caller
            // gets NetworkUnavailable.
            if (!NetworkUtils().isNetworkAvailable()) {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
            } else {
                getInjected(AvailabilityRepository::class)
                    .isAvailable(RetryAvailabilityCallback(callback, call))
                }

            callHolder.element = call
            } catch (t: Throwable) {
                // Only synchronous exceptions from registration, call construction or starting the
                // checks land here. They are reported to the caller as a generic Failure and
                // recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(t)))
                Firebase.crashlytics.recordException(t)
            }
        }

        // The refresh error itself is discarded after logging; originalError is what the caller
        // sees.
        refreshResult.onFailure {
            Log.e(
                "retrofit",
                "Could not refresh token"
            )

            callback(Result.failure(originalError))
        }
    }
}
