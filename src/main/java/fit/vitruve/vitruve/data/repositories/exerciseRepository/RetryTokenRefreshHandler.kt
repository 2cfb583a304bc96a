/*
 * Resumes exercise creation after a token refresh attempt. On success, it registers a
 * RetryTokenProvider for the refreshed token and builds a new create-exercise call with it. It
 * then either reports NetworkUnavailable or passes the call, wrapped in
 * CreateExerciseEnqueueHandler, to the availability check. On failure, the error given at
 * construction goes to the callback. Exceptions during preparation are wrapped in
 * NetworkServiceError.Failure and recorded.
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

class RetryTokenRefreshHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val userId: String,
    private val dto: NewExerciseDto,
) : (Result<String>) -> Unit {
    override operator fun invoke(refreshedToken: Result<String>) {
        // Success and failure are exclusive for a Result, so only one of this block and the block
        // below runs.
        if (refreshedToken.isSuccess) {
            val refreshedTokenString = refreshedToken.getOrThrow()
            try {
                // The refreshed token is registered under FirebaseToken before the new call is
                // created.
                registerSingleton(FirebaseToken::class, RetryTokenProvider(refreshedTokenString))
                val call = repository.exerciseServiceDataSource.createNewExercise(
                    BearerToken(refreshedTokenString).toString(),
                    userId,
                    dto
                )
                // With no network, the built call is not dispatched, and the callback gets
                // NetworkUnavailable.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        CreateExerciseEnqueueHandler(callback, call)
                    )
                }
                // The shared reference is updated after dispatch, so its holder sees the new call.
                // An exception above leaves the previous call in place.
                callRef.element = call
            } catch (throwable: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(throwable)))
                Firebase.crashlytics.recordException(throwable)
            }
        }
        if (refreshedToken.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            // The original error is reported, not the refresh exception.
            callback(Result.failure(error))
        }
    }
}
