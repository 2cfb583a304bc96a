/*
 * Continues after a token refresh. On success it stores the new Firebase token as a singleton,
 * builds a createDevice call with it as a bearer token, checks network and backend availability,
 * and enqueues through AvailabilityHandler. On failure it reports the error it was constructed
 * with, not the refresh error.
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

internal class TokenRefreshHandler(
    private val callback: (Result<EncoderEntity>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<EncoderEntity>?>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderEntity: EncoderEntity
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val firebaseToken = result.getOrThrow()
            try {
                registerSingleton(FirebaseToken::class) { FirebaseToken(firebaseToken) }
                val call =
                    repository.encoderAnalyticsDataSource.createDevice(BearerToken(firebaseToken).toString(), encoderEntity)
                val networkUtils = NetworkUtils()
                // With no network the backend availability check is skipped and a
                // NetworkUnavailable error is reported.
                if (!networkUtils.isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        AvailabilityHandler(
                            callback = callback, call = call
                        )
                    )
                }
                // callRef is set to the new call in both branches, including the no-network one
                // where the call is never enqueued.
                callRef.element = call
            } catch (t: Throwable) {
                // Any throw while registering the token, building the call or checking
                // availability is reported as Failure and recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(t)))
                Firebase.crashlytics.recordException(t)
            }
        }

        // Only a failed refresh carries an exception, so this branch and the success branch never
        // both run.
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
