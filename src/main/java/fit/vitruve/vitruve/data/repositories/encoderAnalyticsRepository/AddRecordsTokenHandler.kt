/*
 * Continues an add-records upload after a token request completes. On success it registers the new
 * token as the FirebaseToken provider and builds a fresh call that uses it as a bearer header. It
 * then checks device connectivity and, if connected, asks AvailabilityRepository whether the
 * backend is reachable, handing the call to AddRecordsAvailabilityHandler. On token failure it
 * logs and reports the error supplied at construction.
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

internal class AddRecordsTokenHandler(
    private val callback: (Result<ResponseBody>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ResponseBody>>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderId: String,
    private val addRecordsEntity: AddRecordsEntity,
): (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        result.onSuccess {
            try {
                // Replaces the FirebaseToken provider with one that returns the token just
                // received.
                registerSingleton(FirebaseToken::class, NewFirebaseTokenProvider(it))

                val call = repository.encoderAnalyticsDataSource.addRecords(
                    BearerToken(it).toString(),
                    encoderId,
                    addRecordsEntity,
                )

                // Connectivity is checked on the device first, so no availability request is made
                // while offline.
                if (!NetworkUtils().isNetworkAvailable()) {
                    val error = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(error))
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    availabilityRepository.isAvailable(
                        AddRecordsAvailabilityHandler(callback, call)
                    )
                }

                // The call is stored in callRef even when the offline branch ran and the call was
                // never enqueued.
                callRef.element = call
            } catch (e: Throwable) {
                // Any exception thrown while building or dispatching the call is reported as a
                // Failure and also recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // The callback receives the error passed in at construction, not the token failure itself.
        result.onFailure { Log.e("retrofit", "Could not refresh token"); callback(Result.failure(error)) }
    }
}
