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
 * Callback for the token refresh result
 *
 * This callback is used to handle the result of the token refresh and to retry the
 * exercise creation if the token refresh was successful.
 * If the token refresh was not successful, the callback will call the original callback
 * with the original error.
 *
 * @property callback The callback to be called with the result of the exercise creation.
 * @property callRef Holds the retry call so it can be cancelled.
 * @property error The original error to be passed to the original callback.
 * @property repository The repository used to create the exercise.
 * @property token The original token used for authentication.
 * @property userId The ID of the user for whom the exercise will be created.
 * @property newExerciseDto The DTO object representing the new exercise.
 * @constructor Creates a new instance of [TokenRefreshResultCallback].
 */
class TokenRefreshResultCallback(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val userId: String,
    private val newExerciseDto: NewExerciseDto
) : (Result<String>) -> Unit {

    override fun invoke(it: Result<String>) {
        // Exactly one branch runs, because a Result holds either a value or an exception.
        // getOrThrow cannot throw here.
        if (it.isSuccess) {
            val newToken = it.getOrThrow()
            try {
                // The refreshed token is registered under FirebaseToken before the retry call is
                // built.
                registerSingleton(
                    FirebaseToken::class,
                    FirebaseTokenProvider(newToken = newToken)
                )
                val retryCall = repository.exerciseServiceDataSource.createNewExercise(
                    BearerToken(newToken).toString(),
                    userId,
                    newExerciseDto
                )
                // With no network the availability check is skipped and NetworkUnavailable is
                // reported. The retry call is built but never enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    // Connection error
                    callback(
                        Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable))
                    )
                } else {
                    // Inner call to check server reachability before accessing network
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    // Create callback to handle the response of the availability check
                    val availabilityCallback = NetworkAvailabilityCallback(
                        callback = callback,
                        call = retryCall
                    )

                    // Call availability check
                    availabilityRepository.isAvailable(availabilityCallback)
                }

                // Save in the callref object so it can be cancelled
                callRef.element = retryCall
            } catch (e: Throwable) {
                // A throw while registering, building or checking becomes Failure, and it is also
                // recorded.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        if(it.exceptionOrNull() != null) {
            // A failed refresh reports the error that triggered it, not the refresh failure.
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
