/*
 * Retries a delete-exercise request after a token refresh, handing the availability-gated sending
 * to DeleteUserExerciseAvailabilityCheck. A successful refresh registers the new token as the
 * FirebaseToken singleton, builds the delete call with a bearer header, checks local network
 * availability, and then passes the callback and call to the injected AvailabilityRepository
 * check. A failed refresh reports the original error instead.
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

/**
 * Handles token refresh for delete exercise operation.
 */
class DeleteUserExerciseTokenRefreshHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val hardDelete: Boolean,
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            try {
                registerSingleton(FirebaseToken::class) {
                    FirebaseToken(result.getOrThrow())
                }

                // The call is built but not sent here; it goes to
                // DeleteUserExerciseAvailabilityCheck with the callback, and it is stored in
                // callRef whether or not the network check passes.
                val call = repository.exerciseServiceDataSource.deleteUserExercise(
                    BearerToken(result.getOrThrow()).toString(), exerciseId, hardDelete
                )

                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable))
                    )
                } else {
                    getInjected<AvailabilityRepository>().isAvailable(
                        DeleteUserExerciseAvailabilityCheck(
                            callback, call
                        )
                    )
                }

                callRef.element = call
            } catch (t: Throwable) {
                // Failures while registering, building or starting the check become a Failure
                // result and are recorded in Crashlytics, leaving callRef unchanged.
                callback.invoke(Result.failure(NetworkServiceError.Failure(t)))
                Firebase.crashlytics.recordException(t)
            }
        }
        // Reached only when the refresh failed; the constructor's error is forwarded rather than
        // the refresh exception.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback.invoke(Result.failure(error))
        }
    }
}
