/*
 * Continues an addRepetitions request once a token refresh finishes. On success it registers a
 * factory so later FirebaseToken lookups return the new token, and builds a new call with that
 * token in bearer form. It passes that call to the availability check, which enqueues it, and then
 * points callRef at the new call. On refresh failure the caller receives lastError rather than the
 * refresh error.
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

class RefreshTokenHandler(
    private val callback: (Result<ResponseBody>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ResponseBody>>,
    private val lastError: Throwable,
    private val self: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderId: String,
    private val repetitionsCountEntity: RepetitionsCountEntity
) : (Result<String>) -> Unit {
    override fun invoke(refreshResult: Result<String>) {
        refreshResult.onSuccess { newToken: String ->
            try {
                // Registered before the call is built, so the injected FirebaseToken reflects the
                // new value even if the checks below fail.
                registerSingleton(FirebaseToken::class, AddRepetitionsRefreshedTokenFactory(newToken))
                val newCall = self.encoderAnalyticsDataSource.addRepetitions(
                    BearerToken(newToken).toString(),
                    encoderId,
                    repetitionsCountEntity
                )
                // With no local network the call is never enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(AvailabilityResultHandler(
                        callback,
                        newCall
                    ))
                }
                // Set in both branches, including when the call was never enqueued.
                callRef.element = newCall
            } catch (e: Throwable) {
                // Errors while registering, building or dispatching become Failure and are
                // recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        refreshResult.onFailure {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(lastError))
        }
    }

}
