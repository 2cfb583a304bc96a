/*
 * Handles the outcome of a token refresh for an exercise fetch. On success, it registers a
 * supplier for the new token, builds a new athlete-exercises call with the new bearer token, and
 * passes that call through the availability check when the network is up. It then stores the call
 * in callRef. Any exception in these steps fails the callback with Failure and is recorded. A
 * failed refresh passes the stored error on.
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

class TokenRefreshHandler(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseDto>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            runCatching {
                registerSingleton(
                    FirebaseToken::class,
                    NewFirebaseTokenSupplier(newToken)
                )

                val newCall = repository.exerciseServiceDataSource.athleteExercisesForTraining(
                    BearerToken(newToken).toString()
                )

                // Without a network connection, the callback fails at once and the new call is not
                // sent.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        AvailabilityHandler(
                            callback,
                            newCall
                        )
                    )
                }
                // callRef is updated even when the network is unavailable and the call is never
                // enqueued.
                callRef.element = newCall
            }.onFailure { e ->
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The callback gets the error this handler was built with, not the refresh failure
            // itself.
            callback(Result.failure(error))
        }
    }
}
