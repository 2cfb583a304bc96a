/*
 * Handles the result of a token retry for an add-records upload. The new token is registered as
 * the FirebaseToken singleton and used to build a replacement Call. A local network check and then
 * AvailabilityRepository decide whether AddRecordsTokenRetryAvailabilityCallback enqueues it. All
 * outcomes reach the one callback supplied, and the shared callRef receives the replacement call.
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
import kotlin.Result
import kotlin.jvm.internal.Ref
import retrofit2.Call

class AddRecordsTokenRetryCallback(
    private val callback: (Result<ResponseBody>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ResponseBody>>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderId: String,
    private val addRecordsEntity: AddRecordsEntity
): (Result<String>) -> Unit
{
    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                // This is done first, so the new token is registered even if the request ends up
                // unsent.
                registerSingleton(FirebaseToken::class, AddRecordsTokenRetryProvider(newToken))
                val call: Call<ResponseBody> = repository.encoderAnalyticsDataSource.addRecords(
                    BearerToken(newToken).toString(),
                    encoderId,
                    addRecordsEntity
                )
                // When offline, NetworkUnavailable goes to the caller and the call is not
                // enqueued, yet callRef still receives it below.
                val isNetworkAvailable: Boolean = NetworkUtils().isNetworkAvailable()
                if (!isNetworkAvailable) {
                    val networkServiceError: NetworkServiceError.ConnectionError = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(networkServiceError))
                } else {
                    val repository: AvailabilityRepository = getInjected(AvailabilityRepository::class)
                    repository.isAvailable(
                        AddRecordsTokenRetryAvailabilityCallback(
                            callback,
                            call
                        )
                    )
                }
                // This line is reached only if nothing above threw; after a throw, callRef keeps
                // its previous call.
                callRef.element = call
            } catch (e: Throwable) {
                // Exceptions from registration, call creation or the availability lookup become
                // NetworkServiceError.Failure and are recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // Returns the constructor's error rather than the retry failure, which is only logged.
            callback(Result.failure(error))
        }
    }
}
