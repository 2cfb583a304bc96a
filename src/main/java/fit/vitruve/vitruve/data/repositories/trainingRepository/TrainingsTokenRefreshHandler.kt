/*
 * Continues a trainings-list request after a token refresh. On a new token, it registers a
 * TokenSupplierForTrainings singleton so later FirebaseToken lookups return it. It then rebuilds
 * the trainings call from the stored query parameters, using the new token as a bearer string.
 * Next it either fails fast when the device has no network, or passes the call through the
 * availability check and TrainingsAvailabilityHandler. If the refresh fails, the error that
 * triggered the refresh is reported instead.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import java.util.Date

import kotlin.jvm.internal.Ref

import retrofit2.Call

internal class TrainingsTokenRefreshHandler(
    val callback: (Result<List<TrainingDto>>) -> Unit,
    val callRef: Ref.ObjectRef<Call<List<TrainingDto>>?>,
    val error: Throwable,
    val repository: DefaultTrainingRepository,
    val token: String,
    val exerciseUniqueName: String,
    val fromDate: Date?,
    val toDate: Date?,
    val page: Int?,
    val limit: Int?,
    private val descendingOrder: Boolean
) : (Result<String>) -> Unit {
    override fun invoke(tokenResult: Result<String>) {
        tokenResult.onSuccess { newToken ->
            try {
                // Registered before the call is rebuilt, so FirebaseToken injections made from
                // here on see the refreshed value.
                registerSingleton<FirebaseToken>(TokenSupplierForTrainings(newToken))
                // Dates are sent as epoch seconds by integer division, so 1700000000123 ms becomes
                // 1700000000, and null dates stay null.
                val newCall =
                    repository.trainingServiceDataSource.trainings(
                        BearerToken(newToken).toString(),
                        exerciseUniqueName,
                        fromDate?.let { it.time / 1000 },
                        toDate?.let { it.time / 1000 },
                        page,
                        limit,
                        descendingOrder
                    )
                // Without a network connection, the rebuilt call is never dispatched and the
                // callback receives NetworkUnavailable.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        )
                    )
                } else {
                    getInjected<AvailabilityRepository>().isAvailable(
                        TrainingsAvailabilityHandler(callback, newCall)
                    )
                }
                // The new call is stored in the shared reference on both branches, after it has
                // been handed on, so holders of callRef can reach the retried call.
                callRef.element = newCall
            } catch (error: Throwable) {
                // Any exception while building or dispatching the call is wrapped as a Failure and
                // also recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }
        tokenResult.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The refresh's own error is dropped, and the callback receives the error that caused
            // the refresh.
            callback(Result.failure(error))
        }
    }

}
