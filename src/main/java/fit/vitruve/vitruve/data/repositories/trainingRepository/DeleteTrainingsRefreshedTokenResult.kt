package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingsToDeleteDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

/**
 * Same flow as DeleteTrainingsTokenResult, except that it registers NewFirebaseTokenSupplier and
 * gates the call through DeleteTrainingsRefreshedAvailabilityResult.
 */
class DeleteTrainingsRefreshedTokenResult(
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingsToDelete: TrainingsToDeleteDto,
    private val error: Throwable,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val callback: (Result<Unit>) -> Unit
) : (Result<String>) -> Unit {
    // Handle the result of retrieving the new Firebase token
    override fun invoke(result: Result<String>) {
        // isSuccess and isFailure are mutually exclusive, so exactly one of the two blocks runs
        // for each result.
        if (result.isSuccess) {
            // Safe unwrapping of the result value
            result.getOrThrow().let { newToken ->
                try {
                    // Register the refreshed Firebase token
                    registerSingleton(FirebaseToken::class, NewFirebaseTokenSupplier(newToken))
                    // Recreate the Retrofit API call
                    val retriedDeleteTrainingsCall =
                        repository.trainingServiceDataSource.deleteTrainingsForDay(
                            BearerToken(newToken).toString(),
                            trainingsToDelete
                        )
                    // Ensure there is internet connection before enqueueing
                    if (!NetworkUtils().isNetworkAvailable()) {
                        // The retried call has already been built, but it is not enqueued when the
                        // device is offline.
                        callback(
                            Result.failure(
                                NetworkServiceError.ConnectionError(
                                    ConnectionFailure.NetworkUnavailable
                                )
                            )
                        )
                    } else getInjected(AvailabilityRepository::class).isAvailable(
                        // Only enqueue the call if the backend is reachable
                        DeleteTrainingsRefreshedAvailabilityResult(
                            callback = callback,
                            call = retriedDeleteTrainingsCall
                        )
                    )
                    // This runs whether or not the call was enqueued, so code holding callRef sees
                    // the retried call instead of the original one.
                    callRef.element = retriedDeleteTrainingsCall
                } catch (e: Throwable) {
                    // Pass any other errors to the consumer and report them
                    callback(Result.failure(NetworkServiceError.Failure(cause = e)))
                    // The same exception goes to the consumer, wrapped in Failure, and to
                    // Crashlytics.
                    Firebase.crashlytics.recordException(e)
                }
            }
        }
        // The refresh error is dropped. The consumer receives the error from the original request.
        if (result.isFailure) {
            // Token refresh failed
            Log.e("retrofit", "Could not refresh token")
            // Propagate the original request error
            callback(Result.failure(exception = error))
        }
    }
}
