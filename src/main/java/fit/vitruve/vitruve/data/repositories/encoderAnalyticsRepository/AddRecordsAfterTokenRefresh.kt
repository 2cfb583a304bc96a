/*
 * Handles the result of a token refresh for an addRecords request. On success it registers the new
 * token as the FirebaseToken provider and builds a fresh call with that bearer token. It sends the
 * call through AddRecordsAfterRefreshEnqueue only after both the network check and the
 * availability check pass, then points the shared call reference at it. On refresh failure the
 * original error is returned.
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

/**
 * call is a holder shared with whoever created this object, so replacing its element is visible to
 * them. error is the failure that triggered the refresh.
 */
internal class AddRecordsAfterTokenRefresh(
    private val callback: (Result<ResponseBody>) -> Unit,
    private val call: Ref.ObjectRef<Call<ResponseBody>>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderId: String,
    private val addRecordsEntity: AddRecordsEntity
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            // Register the refreshed token, then retry the request.
            try {
                registerSingleton(FirebaseToken::class, AddRecordsAfterRefreshTokenProvider(newToken))
                val apiCall = repository.encoderAnalyticsDataSource.addRecords (
                    BearerToken(newToken).toString(),
                    encoderId, addRecordsEntity
                )

                // Without device network, NetworkUnavailable is reported and
                // AvailabilityRepository is never asked, so the new call is built but not sent.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(
                        ConnectionFailure.NetworkUnavailable
                    )))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        AddRecordsAfterRefreshEnqueue(callback, apiCall)
                    )
                }


                // The reference is updated in both branches, including when the network check
                // failed.
                call.element = apiCall
            } catch (e: Throwable) {
                // An exception from registering, building or dispatching the call is reported as a
                // generic Failure and recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // Ignore the second invocation error and provide the first `Throwable`.
            callback(Result.failure(error))
        }
    }
}
