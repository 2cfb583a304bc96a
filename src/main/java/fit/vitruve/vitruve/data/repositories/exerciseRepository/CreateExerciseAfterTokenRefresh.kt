package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.NewExerciseDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

/**
 * Callback function to be called after token refresh for creating a new exercise.
 *
 * @property callback The callback function to be invoked with the result of the exercise creation.
 * @property callRef Reference to the Call object for the exercise creation request.
 * @property error The error that occurred during the request.
 * @property repository The DefaultExerciseRepository instance.
 * @property token The authentication token.
 * @property userId The ID of the user.
 * @property newExerciseDto The DTO for the new exercise.
 */
internal class CreateExerciseAfterTokenRefresh(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val userId: String,
    private val newExerciseDto: NewExerciseDto
) : (Result<String>) -> Unit {

    /**
     * Exactly one of the two branches below runs, since a Result is either a success or a failure.
     */
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                // Registered before the retry is built; any exception from here on is reported as
                // NetworkServiceError.Failure and recorded in Crashlytics.
                registerSingleton<FirebaseToken>(
                    NewFirebaseTokenProvider(
                        newToken = newToken
                    )
                )

                val newCall = repository
                        .exerciseServiceDataSource
                        .createNewExercise(
                            BearerToken(
                                newToken
                            ).toString(),
                            userId,
                            newExerciseDto
                        )

                // The retry call is built first, but it is only enqueued after both the device
                // network check and the backend availability check pass.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        )
                    )
                } else {
                    val availabilityRepo = getInjected<AvailabilityRepository>()
                    availabilityRepo.isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable
                                    )
                                )
                            )
                            // Returns early so that an unreachable backend reports a single
                            // failure and the call is never enqueued.
                            return@isAvailable
                        }
                        newCall.enqueue(ExerciseCreateCallback(callback))
                    }
                }
                // Assigned on every path through the try, including when no network is available,
                // so callRef may hold a call that was never enqueued.
                callRef.element = newCall
            } catch (e: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        if (result.isFailure) {
            Log.e("retrofit", "Could not refresh token")
            // A failed refresh reports the original request error, not the refresh error; the
            // refresh cause is discarded after logging.
            callback(Result.failure(error))
        }
    }
}
