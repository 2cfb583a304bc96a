/*
 * Continues the muscles request after a token refresh attempt completes. With a new token, it
 * registers a FirebaseToken supplier for that token and builds a fresh muscles call with a bearer
 * header. It then checks the device network and, after that, backend availability through
 * MusclesAvailabilityHandler. Finally it stores the new call in the shared reference. If the
 * refresh failed, the callback receives the error given at construction, not the refresh failure.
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

class MusclesTokenRefreshHandler(
    private val callback: (Result<List<ExerciseMuscle>>) -> Unit,
    private val call: Ref.ObjectRef<Call<List<ExerciseMuscle>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : (Result<String>) -> Unit
{
    override fun invoke(result: Result<String>)
    {
        val tokenResult = result.getOrNull()
        if (tokenResult != null) {
            try {
                // Registration comes first, so code resolving FirebaseToken from the injector gets
                // the refreshed token even while this request is still pending.
                registerSingleton(FirebaseToken::class, FirebaseTokenSupplier(tokenResult))

                val newCall = repository.exerciseServiceDataSource.muscles(BearerToken(tokenResult).toString())

                if (!NetworkUtils().isNetworkAvailable()) {
                    val error = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(error))
                } else {
                    (getInjected(AvailabilityRepository::class) as AvailabilityRepository).isAvailable(MusclesAvailabilityHandler(callback, newCall))
                }

                // This runs whether or not the network check passed; it is skipped only when an
                // exception is thrown above.
                call.element = newCall
            } catch (error: Throwable) {
                // Any exception from registering, building or dispatching the call is wrapped in
                // NetworkServiceError.Failure and also recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }

        // A Result holds either a value or an exception, so only one of the two branches runs.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit","Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
