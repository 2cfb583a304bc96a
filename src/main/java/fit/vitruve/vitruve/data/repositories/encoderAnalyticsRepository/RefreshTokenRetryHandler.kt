/*
 * Resumes an addRepetitions request after a token refresh attempt, following the same steps as
 * RefreshTokenHandler but registering FirebaseTokenFactory. A new token becomes the FirebaseToken
 * singleton source and is used in bearer form to build a fresh call. That call passes a local
 * network check and then the backend availability check before it is enqueued, and callRef ends up
 * holding it. If the refresh fails, the error that prompted the refresh is forwarded unchanged.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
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
import okhttp3.ResponseBody
import retrofit2.Call

class RefreshTokenRetryHandler(
    val callback: (Result<ResponseBody>) -> Unit,
    val callRef: Ref.ObjectRef<Call<ResponseBody>>,
    val lastError: Throwable,
    private val self: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderId: String,
    private val repetitionsCountEntity: RepetitionsCountEntity
) : (Result<String>) -> Unit {
    override operator fun invoke(refreshResult: Result<String>) {
        refreshResult.onSuccess { newToken: String ->
            try {
                // Done first so later injections see the new token whether or not the request goes
                // ahead.
                registerSingleton(FirebaseToken::class, FirebaseTokenFactory(newToken))
                val newCall = self.encoderAnalyticsDataSource.addRepetitions(
                    BearerToken(newToken).toString(),
                    encoderId,
                    repetitionsCountEntity
                )
                // No local network short-circuits with NetworkUnavailable before the backend is
                // consulted.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        AvailabilityResultHandler(
                            callback,
                            newCall
                        )
                    )
                }

                // Updated after dispatch, so it holds the new call whichever branch ran.
                callRef.element = newCall
            } catch (e: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        refreshResult.onFailure {
            // Only this log line records the refresh failure; the callback gets lastError.
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(lastError))
        }
    }

}
