/*
 * Continues an exercise request once a token refresh finishes. On success it registers the new
 * token for injection and builds a fresh athlete-exercises call with it as a bearer header. It
 * sends that call only if the device has network and the backend reports availability, with
 * EnqueueWhenAvailable doing the enqueue. On refresh failure the caller receives the error given
 * at construction, not the refresh failure.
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

internal class TokenRefreshHandler(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseDto>>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : (Result<String>) -> Unit {

    override fun invoke(tokenResult: Result<String>) {
        tokenResult.onSuccess { newToken ->
            try {
                registerSingleton(FirebaseToken::class, FirebaseTokenFactory(newToken))

                val bearerToken = BearerToken(newToken)
                val newCall = repository.exerciseServiceDataSource.athleteExercisesForTraining(
                    authorization = bearerToken.toString()
                )

                if(!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(
                        ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(onResult = EnqueueWhenAvailable(callback, newCall))
                }

                // callRef is updated only after the availability check has been started. It is
                // also updated when the network is unavailable and nothing was enqueued.
                callRef.element = newCall
            } catch (e: Throwable) {
                // Any throw while registering the token or building the call becomes a Failure.
                // The callback runs before the exception is recorded.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        tokenResult.onFailure {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }

}
