/*
 * Handles the outcome of a token refresh for an encoder lookup by UUID. On success it registers
 * the new token, builds a fresh lookup call, checks the network and then backend availability
 * through EncoderConnectionCheck, and stores the call in callRef. On failure it reports the
 * original error that triggered the refresh. Every path ends in the caller's callback, either here
 * or later through the availability check and response handler.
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

class EncoderDeviceTokenRefresh(
    private val repository: DefaultEncoderAnalyticsRepository,
    private val uuid: String,
    private val token: String,
    private val error: Throwable,
    private val callback: (Result<EncoderEntity>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<EncoderEntity>?>,
) : (Result<String>) -> Unit {

    override fun invoke(refreshResult: Result<String>) {
        refreshResult.onSuccess { firebaseToken ->
            val call: Call<EncoderEntity>
            try {
                // Re-register provider to override previous one
                registerSingleton(FirebaseToken::class) { FirebaseToken(firebaseToken) }
                // The freshly refreshed token is wrapped as a bearer value for the retried lookup.
                call = repository.encoderAnalyticsDataSource.getDeviceByUUid(
                    BearerToken(firebaseToken).toString(),
                    uuid,
                )

                // Need to check that there is some internet before checking the backend status
                val isNetworkAvailable = NetworkUtils().isNetworkAvailable()
                when(isNetworkAvailable) {
                    // The availability check continues asynchronously, and EncoderConnectionCheck
                    // enqueues the call only if the backend reports true.
                    true -> getInjected(AvailabilityRepository::class).isAvailable(
                        callback = EncoderConnectionCheck(
                            callback = callback,
                            call = call
                        )
                    )
                    else -> callback.invoke(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                }
            } catch (e: Throwable) {
                // Any exception while registering, building or dispatching becomes a generic
                // Failure; the return skips storing a call that may not have been assigned.
                callback.invoke(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
                return
            }
            // The call is stored after dispatch begins, so whoever holds callRef can reach the
            // latest call; it is also set when the network check failed and the call was never
            // enqueued.
            callRef.element = call
        }
        refreshResult.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The original error is passed on instead of the refresh failure, so callers see why
            // the first request failed.
            callback.invoke(Result.failure(error))
        }
    }
}
