/*
 * Callback for a token refresh result that rebuilds and resends an exercise request. After a
 * successful refresh it installs NewTokenSupplier as the injected FirebaseToken source and
 * requests the exercise again with the new bearer token. It then checks device and backend
 * connectivity before NetworkAvailabilityHandler enqueues the call, and stores the new call in the
 * shared Ref. A failed refresh passes on the original error.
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

class ExerciseTokenRefresh(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val call: Ref.ObjectRef<Call<ExerciseDto>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()

            try {
                // Done first, so anything that resolves FirebaseToken afterwards receives the new
                // token.
                registerSingleton(FirebaseToken::class, NewTokenSupplier(newToken))

                val newCall = repository.exerciseServiceDataSource.exercise(
                    BearerToken(newToken).toString(),
                    exerciseId
                )

                // Offline devices fail straight away with NetworkUnavailable, and newCall stays
                // unsent.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(
                        ConnectionFailure.NetworkUnavailable
                    )))
                } else {
                    getInjected<AvailabilityRepository>().isAvailable(
                        NetworkAvailabilityHandler(callback, newCall)
                    )
                }

                // Set whether or not the call was enqueued; if anything above throws, the Ref
                // keeps its previous call.
                call.element = newCall
            } catch (ex: Throwable) {
                // Any exception from building or dispatching the request reaches the caller as
                // Failure and is also recorded to Crashlytics.
                callback(Result.failure(
                    NetworkServiceError.Failure(ex)
                ))
                Firebase.crashlytics.recordException(ex)
            }
        }

        // Reports the error that caused the refresh, not the refresh's own exception.
        if (result.isFailure) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
