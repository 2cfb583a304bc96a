/*
 * Resumes the muscles request once a retried token refresh reports its result. A new token is
 * registered as the injected FirebaseToken and used to build a bearer-authorized muscles call.
 * That call is sent only if both the device network and the backend report as available.
 * Afterwards, the shared call reference points at the new call, so whoever holds that reference
 * reads the latest call object.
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
 * Same flow as the first refresh handler, but it registers the token through
 * MusclesRetryTokenSupplier. A failed refresh reports the error passed in, not the refresh
 * failure.
 */
class MusclesTokenRefreshRetryHandler(
    private val callback: (Result<List<ExerciseMuscle>>) -> Unit,
    private val call: Ref.ObjectRef<Call<List<ExerciseMuscle>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
) : (Result<String>) -> Unit
{
    override fun invoke(result: Result<String>)
    {
        val tokenResult = result.getOrNull()
        if (tokenResult != null) {
            try {
                registerSingleton(FirebaseToken::class, MusclesRetryTokenSupplier(tokenResult))

                val newCall = repository.exerciseServiceDataSource.muscles(BearerToken(tokenResult).toString())

                // The device check runs first; when it fails, the backend is not queried and the
                // new call is never enqueued, yet it is still stored below.
                if (!NetworkUtils().isNetworkAvailable()) {
                    val error = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(error))
                } else {
                    // MusclesAvailabilityHandler either fails with BackendServerUnreachable or
                    // enqueues newCall with MusclesResponseCallback, so the response is mapped the
                    // same way as the first attempt.
                    getInjected(AvailabilityRepository::class).isAvailable(MusclesAvailabilityHandler(callback, newCall))
                }

                call.element = newCall
            } catch (error: Throwable) {
                // An exception thrown while building or dispatching the call is wrapped in
                // NetworkServiceError.Failure and recorded, and the shared reference keeps its
                // previous call.
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }

        // This branch logs the refresh failure; the success branch above has not run, so the
        // callback is called once here.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit","Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
