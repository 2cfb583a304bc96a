/*
 * Reacts to the outcome of a Firebase token refresh for an exercise request. On success it
 * registers the new token for FirebaseToken injection, builds a fresh exercise call with a bearer
 * header and stores it in callRef, so whoever holds that reference sees the replacement call. When
 * the device has network, the call goes through AvailabilityRepository and
 * ExerciseAvailabilityHandler to be enqueued. On refresh failure the stored call is left as is and
 * the callback receives the original error passed in, not the refresh error.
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

internal class ExerciseTokenRefreshHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String
) : ((Result<String>) -> Unit) {
    override fun invoke(result: Result<String>) {
        // A successful result holds the refreshed Firebase token
        callRef.element = if (result.isSuccess) {
            try {
                val currentFirebaseToken = result.getOrThrow()
                // Registered before the call is built, so later FirebaseToken injections use a
                // factory given the refreshed string.
                registerSingleton(FirebaseToken::class, RefreshedFirebaseTokenFactory(currentFirebaseToken))
                val call = repository.exerciseServiceDataSource.exercise(
                    BearerToken(currentFirebaseToken).toString(),
                    exerciseId
                )

                // Without network the call is still returned and stored in callRef, but it is
                // never enqueued.
                if (NetworkUtils().isNetworkAvailable()) {
                    getInjected(AvailabilityRepository::class)
                        .isAvailable(ExerciseAvailabilityHandler(callback, call))
                } else callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                call
            } catch (e: Throwable) {
                // Any throw here reports Failure and returns before callRef is assigned, so it
                // keeps its previous call.
                callback(Result.failure((NetworkServiceError.Failure(e))))
                Firebase.crashlytics.recordException(e)
                return
            }
        } else callRef.element
        // We may have failed to retrieve the refreshed token
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
