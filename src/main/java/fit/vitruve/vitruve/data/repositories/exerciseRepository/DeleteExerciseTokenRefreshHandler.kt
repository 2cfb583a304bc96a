/*
 * Reacts to a token refresh result. On success it registers the new token and builds a new delete
 * call carrying it as a bearer token. It then checks the device network and backend availability,
 * and the availability handler enqueues the call only if the backend is reachable. Finally it
 * stores the new call in the shared reference. On refresh failure the callback receives the error
 * given at construction.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

class DeleteExerciseTokenRefreshHandler(
    private val callback: ((Result<Unit>) -> Unit),
    private val callRef: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val hardDelete: Boolean,
) : (Result<String>) -> kotlin.Unit {

    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            try {
                val newToken = result.getOrThrow()
                registerSingleton<FirebaseToken>(DeleteUserExerciseRefreshTokenProvider(newToken))
                val newCall = repository.exerciseServiceDataSource
                    .deleteUserExercise(
                        BearerToken(newToken).toString(),
                        exerciseId,
                        hardDelete
                    )

                with(NetworkUtils()) {
                    // No network fails at once with NetworkUnavailable, and the backend check is
                    // never made.
                    if (!isNetworkAvailable()) {
                        callback(
                            Result.failure(
                                NetworkServiceError.ConnectionError(
                                    ConnectionFailure.NetworkUnavailable
                                )
                            )
                        )
                    } else {
                        val availabilityRepository: AvailabilityRepository =
                            getInjected<AvailabilityRepository>()

                        availabilityRepository.isAvailable(
                            DeleteExerciseAvailabilityHandler(
                                callback = callback,
                                call = newCall
                            )
                        )
                    }
                }

                // Runs in both branches, so the reference points at the new call even when it was
                // never enqueued.
                callRef.element = newCall
            } catch (error: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }

        // A Result is either a success or holds a non-null exception, so exactly one of the two
        // blocks runs.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
