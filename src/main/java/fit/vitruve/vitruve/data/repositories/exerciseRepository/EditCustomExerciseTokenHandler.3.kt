/*
 * Receives the result of a token refresh and resends the edit request with the new token. On
 * success it registers a FirebaseTokenProvider for that token as the FirebaseToken singleton,
 * builds a new call through the repository's data source, and passes it to the availability check
 * with EditCustomExerciseEnqueueHandler unless the device has no network. The new call is then
 * stored in callRef. A failed refresh reports the original error that triggered it.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.UpdateCustomExerciseDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

class EditCustomExerciseTokenHandler(
    val callback: (Result<ExerciseDto>) -> Unit,
    val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    val error: Throwable,
    val repository: DefaultExerciseRepository,
    val token: String,
    val exerciseId: String,
    val updateCustomExerciseDto: UpdateCustomExerciseDto
) : (Result<String>) -> Unit {
    override operator fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                // Registered before the call is built, so later FirebaseToken lookups yield the
                // refreshed token.
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))
                val call = repository.exerciseServiceDataSource.editCustomExercise(BearerToken(newToken).toString(), exerciseId, updateCustomExerciseDto)

                if (NetworkUtils().isNetworkAvailable().not()) {
                    callback(Result.failure(
                        NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    ))
                } else
                    (getInjected(AvailabilityRepository::class) as AvailabilityRepository)
                        .isAvailable(
                            EditCustomExerciseEnqueueHandler(callback, call)
                        )

                // Set even when no network was found and the call was never sent.
                callRef.element = call

            } catch (e: Throwable) {
                // An exception from registering, building or checking availability becomes a
                // Failure; in that case callRef keeps its previous call.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        if (result.isFailure) {
            Log.e("retrofit", "Could not refresh token")
            // The refresh failure's own cause is not passed on; the callback receives the error
            // that started the refresh.
            callback(Result.failure(error))
        }
    }
}
