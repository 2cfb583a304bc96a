/*
 * Continues an exercise fetch after a token refresh attempt. With a new token, it registers the
 * token as the injected FirebaseToken and builds a fresh exercise call with it. It then either
 * reports NetworkUnavailable or hands the call to the availability check, which enqueues it
 * through ExerciseAvailabilityListener. If the refresh failed, the caller receives the original
 * error from the constructor, not the refresh failure.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

class ExerciseTokenRefreshHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                registerSingleton<FirebaseToken> { FirebaseToken(newToken) }

                val retriedCall = repository.exerciseServiceDataSource.exercise(
                    BearerToken(newToken).toString(), exerciseId
                )

                // The device network check runs before the backend availability check; when it
                // fails, the retried call is built but never enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    val errorResult: NetworkServiceError =
                        NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)

                    callback(Result.failure(errorResult))
                } else {
                    val availabilityRepository: AvailabilityRepository = getInjected()

                    availabilityRepository.isAvailable(ExerciseAvailabilityListener(callback, retriedCall))
                }

                // Assigned in both branches, so holders of the reference see the retried call even
                // when it was not enqueued. If anything above throws, the reference is not updated
                // and the catch reports a Failure instead.
                callRef.element = retriedCall
            } catch (retryError: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(retryError)))

                val crashlytics = Firebase.crashlytics

                crashlytics.recordException(retryError)
            }
        }.onFailure {
            // The refresh failure is only logged here.
            Log.e("retrofit", "Could not refresh token")

            callback(Result.failure(error))
        }
    }

}
