/*
 * Runs the same retry flow as DeviceByUuidRetryHandler, but registers the token through
 * FirebaseTokenProvider and routes availability through DeviceByUuidAvailabilityHandler. That
 * handler forwards to BackendReachabilityHandler, so the outcomes match. A successful refresh
 * builds a bearer-authorized call for uuid, then checks device network and backend availability
 * before enqueueing. A failed refresh returns the error given at construction.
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

internal class DeviceByUuidTokenHandler(
    private val callback: (Result<EncoderEntity?>) -> Unit,
    private val call: Ref.ObjectRef<Call<EncoderEntity?>>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val uuid: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        result.onSuccess { freshToken ->
            try {
                // Registration comes first, so if it throws, no request is built and the catch
                // reports the error.
                registerSingleton(FirebaseToken::class) { FirebaseTokenProvider(freshToken).invoke() }
                val deviceByUUid = repository.encoderAnalyticsDataSource
                    .getDeviceByUUid(BearerToken(freshToken).toString(), uuid)
                val availabilityHandler = DeviceByUuidAvailabilityHandler(
                    callback = callback,
                    call = deviceByUUid
                )

                // Without a device network the callback fails with NetworkUnavailable and backend
                // availability is never queried.
                if (NetworkUtils().isNetworkAvailable()) {
                    getInjected(AvailabilityRepository::class).isAvailable(availabilityHandler)
                } else {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                }

                // Assigned after dispatch in both branches, so the shared ref ends up holding this
                // newest call.
                call.element = deviceByUUid
            } catch (error: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }

        // Both handlers are attached, but a Result runs exactly one of them. The refresh's own
        // exception is dropped in favour of error.
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
