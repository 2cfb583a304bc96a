/*
 * Continues a muscles request after a token refresh. On success, it registers a supplier for the
 * new token and builds a new call authorized with it. It then checks device network and backend
 * availability and hands the call to MusclesAvailabilityHandler, which delivers the final result.
 * On a failed refresh, the callback gets the error this handler was built with.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseMuscle
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

/**
 * error is the failure that prompted the refresh and is reported only if the refresh itself fails.
 */
internal class MusclesTokenRefreshHandler(
    private val callback: (Result<List<ExerciseMuscle>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseMuscle>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val firebaseToken = result.getOrThrow()
            try {
                // The new token is registered under the FirebaseToken type before the call is
                // built.
                registerSingleton(
                    FirebaseToken::class,
                    NewFirebaseTokenSupplier(firebaseToken)
                )

                // This only builds the call; it is enqueued later by MusclesAvailabilityHandler
                // once the backend reports it is available.
                val muscles = repository.exerciseServiceDataSource.muscles(
                    BearerToken(firebaseToken).toString()
                )
                // Without device network, the request fails at once and the backend availability
                // check is skipped.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(MusclesAvailabilityHandler(callback, muscles))
                }
                // The shared reference is updated in both branches, so its holder points at the
                // new call instead of the old one.
                callRef.element = muscles
            } catch (e: Throwable) {
                // Any exception while registering, building or dispatching becomes a Failure
                // result and is also recorded.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // A failed refresh reports the original error, not the refresh exception; a successful
        // refresh has no exception, so this block is skipped.
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            // Pass the original error if refresh fails.
            callback(Result.failure(error))
        }
    }
}
