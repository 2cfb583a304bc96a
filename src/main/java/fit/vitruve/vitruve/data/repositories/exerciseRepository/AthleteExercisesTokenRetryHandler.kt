/*
 * Retry-path token handler: after a successful refresh it registers the new token and builds the
 * exercises call with a BearerToken made from it. It checks local network and then backend
 * availability, and hands the call to AthleteExercisesRetryAvailabilityCheck. If the refresh
 * fails, it logs the failure and reports the stored original error.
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

internal class AthleteExercisesTokenRetryHandler(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val callHolder: Ref.ObjectRef<Call<List<ExerciseDto>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
): (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            val freshCall = try {
                registerSingleton<FirebaseToken>(
                    AthleteExercisesNewToken(newToken)
                )
                // The call is built before the availability checks, so it exists and is stored
                // even when it is never sent.
                val newCall = repository.exerciseServiceDataSource.athleteExercisesForTraining(BearerToken(newToken).toString())
                if (!NetworkUtils().isNetworkAvailable()){
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                }
                else{
                    getInjected<AvailabilityRepository>().isAvailable(
                        AthleteExercisesRetryAvailabilityCheck(
                            callback,
                            newCall
                        )
                    )
                }
                newCall
            } catch (t: Throwable) {
                // The failure is delivered before Crashlytics records it; returning skips both
                // storing the call and the failure block below.
                callback(Result.failure(NetworkServiceError.Failure(t)))
                Firebase.crashlytics.recordException(t)
                return
            }
            // The holder is updated only after the try block completes, replacing the call that
            // failed.
            callHolder.element = freshCall
        }
        // Runs only for a failed refresh, and the caller gets the original error rather than the
        // refresh error.
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
