/*
 * Continues an exercise request after a token refresh. On success it registers the new token for
 * FirebaseToken and builds a fresh exercise call with it. It then runs the network and
 * backend-availability checks before enqueueing the call. If the refresh fails, it reports the
 * error that triggered the refresh.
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

class ExerciseTokenRefreshCallback(private val callback: (Result<ExerciseDto>) -> Unit, private val callRef: Ref.ObjectRef<Call<ExerciseDto>?>, private val error: Throwable, private val repository: DefaultExerciseRepository, private val token: String, private val exerciseId: String): Function1<Result<String>, Unit> {

    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrNull() as String
            try {
                // Registers a FirebaseTokenProvider for the new token under FirebaseToken before
                // the request is rebuilt.
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))
                val call = repository.exerciseServiceDataSource.exercise(BearerToken(newToken).toString(), exerciseId)

                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository = getInjected<AvailabilityRepository>(AvailabilityRepository::class)
                    availabilityRepository.isAvailable(ExerciseAvailabilityCallback(callback, call))
                }
                // The new call is stored in the shared reference after dispatch, even when the
                // network check failed and the call was never enqueued.
                callRef.element = call
            } catch (e: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }

        }

        // Only a failed refresh reaches here; the caller gets the original error, not the refresh
        // exception.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
