/*
 * Handles the result of a token refresh. On success it registers the new token as the injected
 * FirebaseToken and rebuilds the trainings request with the same query and the new bearer token.
 * It then checks local network and backend availability, passing the call to
 * TrainingsRetryAvailabilityHandler. On failure it reports the stored error, not the refresh
 * error, and on success callRef is updated so its holder sees the rebuilt call.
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

/**
 * Carries the original query parameters so the rebuilt request matches them. error is what the
 * callback receives if the refresh fails.
 */
internal class TrainingsTokenRefreshHandler(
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

    override fun invoke(tokenResult: Result<String>) {
        if (tokenResult.isSuccess) {
            val newToken = tokenResult.getOrThrow()
            try {
                // Register the refreshed token
                registerSingleton<FirebaseToken>(FirebaseTokenSupplier(newToken))

                // Rebuild the trainings request; dates are sent as epoch seconds
                val capturedBearerToken = BearerToken(newToken).toString()
                // Integer division truncates, so 90_500 ms becomes 90 s. A null date stays null
                // and is passed through as null.
                val fromSeconds = fromDate?.time?.div(1000)
                val toSeconds = toDate?.time?.div(1000)

                val call = repository.trainingServiceDataSource.trainings(
                    capturedBearerToken,
                    exerciseUniqueName,
                    fromSeconds,
                    toSeconds,
                    page,
                    limit,
                    descendingOrder
                )
                // With no local network the call is built but never enqueued, and the callback
                // gets NetworkUnavailable at once. Otherwise the availability result decides
                // whether the call runs.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback.invoke(Result.failure(NetworkServiceError.ConnectionError(
                        ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected<AvailabilityRepository>().isAvailable(
                        TrainingsRetryAvailabilityHandler(callback, call)
                        )
                }
                // Set even when the call was not enqueued. If any step above throws, callRef keeps
                // its previous value.
                callRef.element = call
            } catch (throwable: Throwable) {
                callback.invoke(
                    Result.failure(
                        NetworkServiceError.Failure(
                        throwable
                    )
                    )
                )
                Firebase.crashlytics.recordException(throwable)
            }
        }
        // isSuccess and a non-null exception are mutually exclusive, so only one of the two blocks
        // runs per invocation.
        if (tokenResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback.invoke(Result.failure(error))
        }
    }
}
