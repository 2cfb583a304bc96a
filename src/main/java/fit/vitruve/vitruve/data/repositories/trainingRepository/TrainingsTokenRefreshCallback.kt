/*
 * Retries a trainings request once a token refresh finishes. On success it registers the new token
 * as the FirebaseToken supplier and rebuilds the call with the same query. It then checks device
 * connectivity, hands the call to the availability check, and publishes the call through callRef.
 * If the refresh fails, the error that triggered it is reported instead.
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
import retrofit2.Call
import java.util.Date
import kotlin.jvm.internal.Ref

/**
 * callRef is shared with the caller, so the rebuilt call becomes reachable through it. error is
 * the failure that prompted the refresh.
 */
internal class TrainingsTokenRefreshCallback(
    private val callback: (Result<List<TrainingDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<TrainingDto>>?>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val exerciseUniqueName: String,
    private val fromDate: Date?,
    private val toDate: Date?,
    private val page: Int?,
    private val limit: Int?,
    private val descendingOrder: Boolean
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                // The supplier is registered before the retry is built, so it holds the refreshed
                // token rather than the old one.
                registerSingleton(FirebaseToken::class, FirebaseTokenSupplier(newToken))
                // Dates are sent as whole Unix seconds; for example, 1700000123456 ms becomes
                // 1700000123, and a null date stays null.
                val call = repository.trainingServiceDataSource.trainings(
                    bearerToken = BearerToken(newToken).toString(),
                    exerciseUniqueName = exerciseUniqueName,
                    fromDateInSeconds = fromDate?.let { it.time / 1000 },
                    toDateInSeconds = toDate?.let { it.time / 1000 },
                    page = page,
                    limit = limit,
                    descendingOrder = descendingOrder
                )

                // Connectivity is checked after the call is built. When offline, the callback gets
                // NetworkUnavailable and the call is never enqueued, yet it is still stored in
                // callRef.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable))
                    )
                } else {
                    getInjected<AvailabilityRepository>().isAvailable(
                        TrainingsAvailabilityCheck(callback, call)
                    )
                }

                // This is reached only if building the call and starting the checks did not throw.
                callRef.element = call
            } catch (e: Throwable) {
                // Any exception from building or dispatching the retry is reported as Failure and
                // also recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // A refresh failure forwards the original error, not the refresh error, so the caller sees
        // why the first request failed.
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")

            callback(Result.failure(error))
        }
    }
}
