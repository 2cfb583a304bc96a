/*
 * Resumes an add-records upload once a token refresh finishes. On success the new token is
 * registered as the FirebaseToken singleton and a fresh Call is built with it. A local network
 * check and then a backend availability check decide whether
 * AddRecordsTokenRefreshAvailabilityCallback enqueues that call. Every outcome ends in the single
 * callback passed in, and callRef is pointed at the replacement call.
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

class AddRecordsTokenRefreshCallback(
    private val callback: (Result<ResponseBody>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ResponseBody>>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderId: String,
    private val addRecordsEntity: AddRecordsEntity
) : (Result<String>) -> Unit
{
    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                // This runs before the network checks, so the new token is registered even when
                // the request is not sent.
                registerSingleton(FirebaseToken::class, AddRecordsTokenRefreshProvider(newToken))
                val call: Call<ResponseBody> = repository.encoderAnalyticsDataSource.addRecords(
                    BearerToken(newToken).toString(),
                    encoderId,
                    addRecordsEntity
                )
                // With no network the caller gets NetworkUnavailable and the built call is never
                // sent, though it is still stored in callRef.
                val isNetworkAvailable: Boolean = NetworkUtils().isNetworkAvailable()
                if (!isNetworkAvailable) {
                    val networkServiceError: NetworkServiceError.ConnectionError = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(networkServiceError))
                } else {
                    val repository = getInjected(AvailabilityRepository::class)
                    repository.isAvailable(
                        AddRecordsTokenRefreshAvailabilityCallback(
                            callback,
                            call
                        )
                    )
                }
                callRef.element = call
            } catch (e: Throwable) {
                // A throw before the callRef update leaves callRef holding its earlier call; the
                // error is reported as Failure and logged to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // A failed refresh hands back the constructor's error, not the refresh failure, which
            // is only logged.
            callback(Result.failure(error))
        }
    }
}
