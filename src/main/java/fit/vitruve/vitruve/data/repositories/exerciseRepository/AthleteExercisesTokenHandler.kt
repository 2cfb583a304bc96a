/*
 * Registers the refreshed token and builds a new exercises call with a BearerToken made from it.
 * It checks the local network first and then backend availability, and
 * AthleteExercisesAvailabilityCheck enqueues the call. Last, it stores the new call in the shared
 * holder.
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

// Handles the result of a token refresh: on success the request is rebuilt and sent again,
// on failure the original error is reported.
internal class AthleteExercisesTokenHandler(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val callHolder: Ref.ObjectRef<Call<List<ExerciseDto>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
): (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        // A Result is either success or failure, so exactly one of this branch and the
        // exceptionOrNull block below runs.
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            val freshCall = try {
                registerSingleton<FirebaseToken>(
                    AthleteExercisesNewToken(newToken)
                )
                val newCall = repository.exerciseServiceDataSource.athleteExercisesForTraining(BearerToken(newToken).toString())
                // Without a network the failure is reported at once and the new call is never
                // enqueued, but it is still returned and stored in the holder.
                if (!NetworkUtils().isNetworkAvailable()){
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                }
                else{
                    getInjected<AvailabilityRepository>().isAvailable(
                        AthleteExercisesAvailabilityCheck(
                            callback, newCall
                        )
                    )
                }
                newCall
            } catch (t: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(t)))
                Firebase.crashlytics.recordException(t)
                return
            }
            // Lets whoever shares the reference see the rebuilt call instead of the one that
            // produced the original error.
            callHolder.element = freshCall
        }
        // Reached only when the refresh failed: the refresh error is logged only in general terms,
        // and the caller receives the error that triggered the refresh.
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
