/*
 * Continues a device lookup after an attempt to refresh the Firebase token. On success it
 * registers the new token, builds a new getDeviceByUUid call with it, and routes that call through
 * the network and backend-availability checks. On failure it reports the original error instead.
 * The caller's callRef is pointed at the new call, and outcomes are reported through the same
 * callback.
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

/**
 * error is the failure that triggered the refresh and is what the callback receives if the refresh
 * itself fails.
 */
class TokenRefreshHandler(
    private val callback: Function1<Result<EncoderEntity?>, Unit>,
    private val callRef: Ref.ObjectRef<Call<EncoderEntity>>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val uuid: String,
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {

        if (result.isSuccess) {
            /**
             * Retrieve new token.
             */
            val newToken: String = result.getOrThrow()

            // Any throw while registering the token or building the call is reported as Failure
            // and recorded to Crashlytics.
            try {
                /**
                 * If everything goes successful, re-register [FirebaseToken]
                 * in the singletons Map, and make another call.
                 */
                registerSingleton(FirebaseToken::class, FirebaseTokenSupplier(firebaseToken = newToken))

                // Create second call to fetch the device.
                val secondCall: Call<EncoderEntity> =
                    repository.encoderAnalyticsDataSource.getDeviceByUUid(
                        BearerToken(newToken).toString(),
                        uuid,
                    )

                // Without network the callback gets NetworkUnavailable and the new call is never
                // enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    /**
                     * Verify backend server is fully functional.
                     */
                    val availabilityRepository: AvailabilityRepository =
                        getInjected(AvailabilityRepository::class)

                    // AvailabilityCheck reports BackendServerUnreachable when the backend is down;
                    // otherwise it enqueues secondCall with EncoderEntityCallback.
                    availabilityRepository.isAvailable(
                        available = AvailabilityCheck(
                            callback = callback,
                            call = secondCall,
                        )
                    )
                }

                // Runs after both branches, so the shared reference points at the new call even
                // when it was not enqueued.
                callRef.element = secondCall
            } catch (refreshError: Throwable) {
                /**
                 * In case registering the new token or preparing the second
                 * call has failed, send the error to the callback.
                 */
                callback(Result.failure(
                    NetworkServiceError.Failure(
                        cause = refreshError,
                    )
                ))

                Firebase.crashlytics.recordException(refreshError)
            }
        }

        // A separate check, not an else: on success exceptionOrNull() is null, so only one of the
        // two blocks runs.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")

            callback(Result.failure(error))
        }
    }
}
