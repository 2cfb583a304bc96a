/*
 * Handles the answer to a token refresh made for a repetitions upload. On a new token, it
 * registers the token as the FirebaseToken singleton and rebuilds the addRepetitions call with it.
 * It then sends the call through the network check and the backend availability check, whose
 * callbacks deliver the upload result, and publishes the new call through the shared callRef. If
 * the refresh failed, or the resend setup throws, the caller's callback receives a failure
 * instead.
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

// Resends the request after a token refresh; reports the original error if the refresh failed
internal class RepetitionsTokenCallback(
    private val callback: (Result<ResponseBody>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ResponseBody>>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderId: String,
    private val repetitionsCountEntity: RepetitionsCountEntity
) : (Result<String>) -> Unit {
    /**
     * On success the Result is read with getOrThrow, which cannot throw here because isSuccess was
     * checked first.
     */
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                // The token is registered before the call is built, so later lookups of
                // FirebaseToken see the refreshed value rather than the old one.
                registerSingleton(FirebaseToken::class, FirebaseTokenFactory(newToken))
                // The rebuilt request carries newToken in its authorization value and reuses the
                // same encoderId and repetitions payload.
                val call = repository.encoderAnalyticsDataSource.addRepetitions(
                    BearerToken(newToken).toString(),
                    encoderId,
                    repetitionsCountEntity
                )
                // When the device is offline, the caller fails at once with NetworkUnavailable and
                // the availability repository is never asked.
                if (NetworkUtils().isNetworkAvailable()) {
                    val availabilityRepository =
                        getInjected(AvailabilityRepository::class)
                    // This is asynchronous: the upload result reaches callback later, through
                    // RepetitionsAvailabilityCallback and then RepetitionsResponseCallback.
                    availabilityRepository.isAvailable(
                        RepetitionsAvailabilityCallback(
                            callback,
                            call
                        )
                    )
                } else {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                }
                // The new call is stored in the shared ref even when the device is offline, so
                // anyone holding callRef sees the rebuilt call rather than the one that got the
                // original error.
                callRef.element = call
            } catch (e: Throwable) {
                // Any exception from registration, building the call or the checks is reported as
                // Failure and also recorded to Crashlytics.
                callback(
                    Result.failure(
                        NetworkServiceError.Failure(
                            e
                        )
                    )
                )
                Firebase.crashlytics.recordException(e)
            }
        }
        // Runs only when the refresh failed. The refresh exception is only logged with a fixed
        // message; the caller receives error, the failure that triggered the refresh.
        result.exceptionOrNull()?.run {
            Log.e("retrofit", "Could not refresh token")
            callback(
                Result.failure(error)
            )
        }
    }
}
