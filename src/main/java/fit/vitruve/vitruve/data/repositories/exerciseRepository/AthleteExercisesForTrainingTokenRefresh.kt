/*
 * Continues a request after a token refresh. When a new token arrives, it is registered as the
 * FirebaseToken singleton and a fresh request is built with it as a bearer token. That request is
 * sent only if the device has a network and the availability repository reports the backend as
 * reachable. The new call is stored in the shared call reference so its other holders see the
 * replacement, and if the refresh fails, the error that triggered it goes back to the callback.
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

internal class AthleteExercisesForTrainingTokenRefresh(
    private val callback: (Result<List<ExerciseDto>>) -> (Unit),
    private val callRef: Ref.ObjectRef<Call<List<ExerciseDto>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : (Result<String>) -> Unit {
    override fun invoke(newToken: Result<String>) {
        // isSuccess and isFailure exclude each other, so exactly one of the two blocks runs.
        if (newToken.isSuccess) {
            runCatching {
                val refreshedToken = newToken.getOrThrow()

                registerSingleton(
                    FirebaseToken::class,
                    FirebaseTokenFactory(refreshedToken)
                )
                // The request is built before the connectivity checks, so it is stored in callRef
                // even when it is never enqueued.
                val exerciseRequest = repository.exerciseServiceDataSource
                    .athleteExercisesForTraining(BearerToken(refreshedToken).toString())

                if (!NetworkUtils().isNetworkAvailable()) {
                    val exerciseFailure =
                        NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(exerciseFailure))
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    availabilityRepository.isAvailable {
                        if (!it) {
                            val exerciseFailure =
                                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                            callback(Result.failure(exerciseFailure))
                        } else {
                            // The response callback is given only callback, not callRef or the
                            // repository.
                            val exerciseCallback = AthleteExercisesResponseCallback(
                                callback
                            )
                            exerciseRequest.enqueue(exerciseCallback)
                        }
                    }
                }
                // This runs in both connectivity branches, after isAvailable has been asked.
                callRef.element = exerciseRequest
            }.onFailure {
                // Any exception inside the block, such as from registration or building the
                // request, reaches the callback as a wrapped Failure before it is recorded.
                callback(Result.failure(NetworkServiceError.Failure(it)))
                Firebase.crashlytics.recordException(it)
            }
        }
        if (newToken.isFailure) {
            Log.e("retrofit", "Could not refresh token")
            // The error reported is the one that caused the refresh, not the reason the refresh
            // failed.
            callback(Result.failure(error))
        }
    }
}
