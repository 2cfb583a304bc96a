/*
 * Continues an edit of a non-custom exercise after a token refresh attempt. On success it
 * registers a provider for the fresh FirebaseToken and builds a new edit call with that token as a
 * bearer header. If the device has a network, it passes the call to the availability check through
 * EditNoCustomExerciseEnqueueLambda. The new call is then stored in the shared reference. On
 * failure it logs and reports the error it was constructed with.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.UpdateNoCustomExerciseDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

class EditNoCustomExerciseTokenLambda(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updateNoCustomExerciseDto: UpdateNoCustomExerciseDto
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val tokenFirebase = result.getOrNull().orEmpty()
            try {
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(tokenFirebase))
                val newCall = repository.exerciseServiceDataSource.editNoCustomExercise(
                    BearerToken(tokenFirebase).toString(),
                    exerciseId,
                    updateNoCustomExerciseDto
                )
                // With no network the call is built but never enqueued, and the caller gets
                // NetworkUnavailable without any availability check.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback.invoke(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        EditNoCustomExerciseEnqueueLambda(callback, newCall)
                    )
                }
                // This runs after either outcome above, so the reference holds the newest call
                // even when it was not sent; an exception on an earlier line skips it.
                callRef.element = newCall
            } catch (e: Throwable) {
                // A throwable from registering the provider, building the call or running the
                // checks is reported as Failure and also recorded.
                callback.invoke(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // This is checked separately from the success branch. A failed refresh returns the
        // original error, not the refresh exception.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback.invoke(Result.failure(error))
        }
    }

}
