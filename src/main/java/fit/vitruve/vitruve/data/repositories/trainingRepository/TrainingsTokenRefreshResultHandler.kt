/*
 * Resumes a trainings request after a token refresh completes. A successful refresh registers the
 * new token as the FirebaseToken singleton, builds the trainings call with it, and, if the device
 * has a network, asks the availability repository with an AvailabilityResultHandler that enqueues
 * the call or reports the backend unreachable. The built call is then stored in callRef.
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
import kotlin.jvm.internal.Ref
import retrofit2.Call
import java.util.Date

class TrainingsTokenRefreshResultHandler(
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
    private val descendingOrder: Boolean,
) : Function1<Result<String>, Unit> {
    override fun invoke(result: Result<String>) {
        result.onSuccess { token ->
            try {
                val tokenSupplier: () -> FirebaseToken = {
                    FirebaseToken(token)
                }
                // Registered ahead of the checks, so the refreshed token is in place even if no
                // request follows.
                registerSingleton(
                    FirebaseToken::class,
                    tokenSupplier,
                )
                // Both dates are divided down from milliseconds to seconds, truncating: 2999 ms
                // gives 2. Null dates are passed as null.
                val call: Call<List<TrainingDto>> = repository.trainingServiceDataSource.trainings(
                    bearerToken = BearerToken(token).toString(),
                    exerciseUniqueName = exerciseUniqueName,
                    fromDateInSeconds = fromDate?.time?.let { it / 1000 },
                    toDateInSeconds = toDate?.time?.let { it / 1000 },
                    page,
                    limit,
                    descendingOrder,
                )
                val networkUtils = NetworkUtils()
                // No network means the call is left unsent and the callback receives
                // NetworkUnavailable directly.
                if (!networkUtils.isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository: AvailabilityRepository =
                        getInjected<AvailabilityRepository>()
                    // AvailabilityResultHandler either enqueues the call with
                    // TrainingsResponseCallback or fails with BackendServerUnreachable.
                    availabilityRepository.isAvailable(
                        AvailabilityResultHandler(
                            callback = callback,
                            enqueueCall = call,
                        )
                    )
                }

                // Stored after the checks on every path that reaches here, including when it was
                // not sent, so whoever holds callRef can reach the latest call.
                callRef.element = call
            } catch (e: Throwable) {
                // Any throw during registration, building or checks becomes a Failure result and
                // is then recorded; callRef keeps its old value.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The callback gets the original error this handler was built with, not the refresh
            // failure.
            callback(Result.failure(error))
        }
    }
}
