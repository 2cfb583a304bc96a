/*
 * Continues an add-records request after a token refresh attempt. On success it registers the new
 * token for FirebaseToken and rebuilds the call with it as a bearer token. It then fails if no
 * network is available, or otherwise starts an availability check that enqueues the call, and it
 * stores the new call in callRef. If the refresh failed, it reports the error that led to the
 * refresh, not the refresh error.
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

import kotlin.jvm.internal.Ref

import retrofit2.Call

class AddRecordsTokenRefresh(
    private val callback: (Result<Any>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ResponseBody>?>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderId: String,
    private val addRecordsEntity: AddRecordsEntity,
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try{
                registerSingleton(FirebaseToken::class, AddRecordsTokenFactory(newToken))
                // This only builds the call; nothing is sent until AddRecordsAvailabilityCheck
                // enqueues it.
                val call = repository.encoderAnalyticsDataSource.addRecords(BearerToken(newToken).toString(), encoderId, addRecordsEntity)

                if (!NetworkUtils().isNetworkAvailable()) {
                    val addRecordsError = NetworkServiceError.ConnectionError(
                        ConnectionFailure.NetworkUnavailable
                    )
                    callback(Result.failure(addRecordsError))
                } else {
                    val availabilityRepository =
                        getInjected(AvailabilityRepository::class)
                    availabilityRepository.isAvailable(
                        AddRecordsAvailabilityCheck(
                            callback, call
                        )
                    )
                }
                // The call is stored even when the network check has already failed the callback.
                callRef.element = call

            } catch (nonFatal: Throwable) {
                // An exception while rebuilding or dispatching is reported as Failure and recorded
                // to Crashlytics; if it was thrown before the assignment above, callRef keeps its
                // old value.
                callback(Result.failure(NetworkServiceError.Failure(nonFatal)))
                Firebase.crashlytics.recordException(nonFatal)
            }
        }
        // This is non-null only when the refresh failed, so the success path never triggers this
        // second callback.
        result.exceptionOrNull()?.let {
            Log.e("retrofit","Could not refresh token")
            callback(Result.failure(error))// paso el error original
        }
    }
}
