/*
 * Continues a create-exercise request after a token refresh attempt. On success it registers the
 * new token as the injected FirebaseToken and builds a fresh call authorised with it. It then
 * checks the local network and the backend's availability, and stores the call in the shared
 * reference supplied by the caller. When the refresh fails, it reports the error it was
 * constructed with rather than the refresh failure.
 */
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

internal class TokenRefreshCallback(private val callback: (Result<ExerciseDto>) -> Unit, private val callRef: Ref.ObjectRef<Call<ExerciseDto>>, private val error: Throwable, private val repository: DefaultExerciseRepository, private val token: String, private val userId: String, private val exerciseDto: NewExerciseDto) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        when {
            result.isSuccess -> {
                val newToken = result.getOrThrow()
                try {
                    // Inject the firebase token.
                    registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))
                    val call =
                        repository.exerciseServiceDataSource.createNewExercise(BearerToken(newToken).toString(), userId, exerciseDto)
                    // With no local network, the backend check is skipped and NetworkUnavailable
                    // is reported. The call is still stored below, but it is not enqueued on this
                    // path.
                    if (!NetworkUtils().isNetworkAvailable()) {
                        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                    } else {
                        getInjected(AvailabilityRepository::class).isAvailable(
                            AvailabilityCheckCallback(callback, call)
                        )
                    }
                    // Replaces the caller's shared call reference with the call built from the new
                    // token.
                    callRef.element = call
                } catch (e: Throwable) {
                    // Any exception while registering, building the call or starting the
                    // availability check is reported to the callback as a generic Failure.
                    callback(Result.failure(NetworkServiceError.Failure(e)))
                    Firebase.crashlytics.recordException(e)
                }
            }
            // A failed Result always carries an exception, so one of the two branches always runs.
            result.exceptionOrNull() != null -> {
                Log.e("retrofit", "Could not refresh token")

                callback(Result.failure(error))
            }
        }
    }
}
