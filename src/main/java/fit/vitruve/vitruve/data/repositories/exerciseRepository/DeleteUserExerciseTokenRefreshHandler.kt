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
import retrofit2.Call
import kotlin.jvm.internal.Ref

/**
 * Delete user exercise token refresh handler handles the result of the token refresh and performs the call
 *
 * @property callback the callback to send the result to
 * @property callRef The ref for the retrofit call
 * @property error the error to send if the refresh fails
 * @property repository the repository whose data source creates the call
 * @property token the authorization token for the call
 */
internal class DeleteUserExerciseTokenRefreshHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val hardDelete: Boolean,
) : (Result<String>) -> Unit {
    /**
     * Receives the outcome of the token refresh. On success it builds and sends the delete call,
     * and on failure it reports the error given at construction.
     */
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            try {
                val firebaseToken = result.getOrThrow()
                // The refreshed token is registered as the FirebaseToken singleton before the call
                // is built.
                registerSingleton(
                    FirebaseToken::class,
                    DeleteUserExerciseFirebaseToken(firebaseToken)
                )
                // The bearer header uses the refreshed token.
                val call = repository.exerciseServiceDataSource.deleteUserExercise(
                    BearerToken(firebaseToken).toString(),
                    exerciseId,
                    hardDelete
                )
                // Local network is checked first. Backend availability is only queried when the
                // device has a network.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    availabilityRepository.isAvailable(
                        DeleteUserExerciseAvailabilityCheck(
                            callback,
                            call
                        )
                    )
                }
                // Stored even when no request is sent, so the holder of callRef always gets the
                // call created here.
                callRef.element = call
            } catch (throwable: Throwable) {
                // Any throw from registration, call creation or the checks is reported as Failure
                // and then recorded.
                callback(Result.failure(NetworkServiceError.Failure(throwable)))
                Firebase.crashlytics.recordException(throwable)
            }

        }
        // Non-null only for a failed refresh, so this never runs after the success branch. The
        // refresh exception is logged generically and the stored error is sent instead.
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
