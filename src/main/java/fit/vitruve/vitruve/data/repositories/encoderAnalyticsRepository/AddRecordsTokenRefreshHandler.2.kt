/*
 * Continues an add-records request after a token refresh. With a new token it replaces the
 * FirebaseToken provider, builds a new add-records call with the token as bearer, and checks the
 * network. It then hands the call to the availability handler, which enqueues it only if the
 * backend is reachable. The shared callRef then points at the new call. If the refresh failed, the
 * callback gets the error passed in at construction.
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

internal class AddRecordsTokenRefreshHandler(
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
                // Done first, so the refreshed token is recorded for FirebaseToken even if
                // building the call below throws.
                registerSingleton(
                    FirebaseToken::class,
                    AddRecordsNewTokenProvider(result.getOrThrow())
                )

                val call = repository.encoderAnalyticsDataSource.addRecords(
                    BearerToken(result.getOrThrow()).toString(),
                    encoderId,
                    addRecordsEntity
                )

                val networkUtils = NetworkUtils()

                // Without a network the new call is not sent, and the callback gets a
                // NetworkUnavailable connection error.
                if (!networkUtils.isNetworkAvailable()) {
                    val networkError =
                        NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)

                    callback(Result.failure(networkError))
                } else {
                    val availabilityRepository =
                        getInjected(AvailabilityRepository::class) as AvailabilityRepository

                    availabilityRepository.isAvailable(
                        AddRecordsAvailabilityHandler(
                            callback,
                            call
                        )
                    )
                }

                // Assigned after dispatch and also on the no-network path, so holders of callRef
                // reach the latest call either way.
                callRef.element = call
            } catch (throwable: Throwable) {
                // Throws from registering, building or dispatching become a generic Failure for
                // the callback and are recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(throwable)))

                Firebase.crashlytics.recordException(throwable)
            }
        }

        // Runs only when the refresh failed, because a success has no exception. The original
        // error goes to the caller, not the refresh failure.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")

            callback(Result.failure(error))
        }
    }
}
