/*
 * Follows the same refresh-and-resend steps as DeleteUserExerciseRetryTokenHandler. It differs in
 * registering a DeleteUserExerciseTokenProvider and passing the new call to a
 * DeleteUserExerciseAvailabilityCallback instead of the retry enqueuer. After a successful refresh
 * it builds a new delete call with named arguments and a bearer header. It reports
 * NetworkUnavailable when the device is offline, and otherwise waits on AvailabilityRepository. A
 * failed refresh reports the original error held by the handler.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

internal class DeleteUserExerciseTokenHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val hardDelete: Boolean
) : (Result<String>) -> Unit {
    override operator fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                registerSingleton(
                    FirebaseToken::class,
                    DeleteUserExerciseTokenProvider(newToken)
                )
                val newTokenCall = repository.exerciseServiceDataSource.deleteUserExercise(
                    authToken = BearerToken(newToken).toString(),
                    exerciseId = exerciseId,
                    hardDelete = hardDelete
                )
                // When the device is offline, the built call is dropped without being sent.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    availabilityRepository.isAvailable(DeleteUserExerciseAvailabilityCallback(callback, newTokenCall))
                }
                // Set only when nothing above threw, which includes the offline case.
                callRef.element = newTokenCall
            } catch (error: Throwable) {
                // Exceptions from registration, call creation or the availability request end up
                // here as a generic Failure.
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }
        // This is not an else branch, but success and failure exclude each other, so only one of
        // the two blocks runs for a given result.
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
