/*
 * Handles the outcome of a token refresh by retrying the athlete exercises request. On success, it
 * registers the new token as the FirebaseToken singleton and builds a fresh call with it as
 * bearer. If the network is up, it asks AvailabilityRepository to run that call through
 * AvailabilityResultHandler. Otherwise it reports NetworkUnavailable. A failed refresh delivers
 * the original error passed in at construction.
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
    private val callRef: Ref.ObjectRef<Call<List<ExerciseDto>>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
) :
    (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                // The token is registered before the call is built, so later lookups of
                // FirebaseToken return the new token.
                registerSingleton<FirebaseToken>(FirebaseTokenFactory(newToken))
                val call = repository.exerciseServiceDataSource.athleteExercisesForTraining(
                    BearerToken(newToken).toString()
                )
                if (!NetworkUtils().isNetworkAvailable())
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                else getInjected<AvailabilityRepository>().isAvailable(
                    AvailabilityResultHandler(
                        callback,
                        call
                    )
                )
                // The call is stored only after dispatch and only if nothing threw. It is stored
                // even on the network-unavailable path, where it is never enqueued.
                callRef.element = call
            } catch (e: Throwable) {
                // Any exception in building or dispatching the call is reported as a generic
                // Failure.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // A Result is either success or failure, so only one of these two blocks runs. On failure,
        // the refresh exception itself is not forwarded.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }


}
