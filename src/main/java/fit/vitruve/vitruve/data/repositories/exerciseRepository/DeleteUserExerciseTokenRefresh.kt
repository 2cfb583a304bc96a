/*
 * Continues a delete-exercise request after a token refresh and receives the refresh outcome as a
 * Result<String>. On success, it registers the new token under FirebaseToken and builds a fresh
 * delete call with it. If the device has a network, it asks AvailabilityRepository whether the
 * backend is reachable, and DeleteUserExerciseEnqueue sends the call and routes its reply to the
 * callback. The new call is written into callRef. If the refresh failed, the error given at
 * construction is reported instead.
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

class DeleteUserExerciseTokenRefresh(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val hardDelete: Boolean
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val firebaseToken = result.getOrThrow()
            try {
                // This is registered before the new call is built, so code resolving FirebaseToken
                // afterwards sees the refreshed token.
                registerSingleton(
                    FirebaseToken::class,
                    DeleteUserExerciseFirebaseToken
                        (newToken = firebaseToken)
                )

                val newCall: Call<Unit> =
                    repository.exerciseServiceDataSource.deleteUserExercise(
                        BearerToken(firebaseToken).toString(),
                        exerciseId,
                        hardDelete
                    )

                if (!NetworkUtils().isNetworkAvailable()) {
                    val connectionFailure =
                        NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(connectionFailure))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        DeleteUserExerciseEnqueue(
                                callback = callback,
                                call = newCall
                            )
                    )
                }

                // This is set even when the device is offline and nothing was sent, but not when
                // an earlier step threw.
                callRef.element = newCall
            } catch (e: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // A failed refresh discards its own exception and passes on the original error.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
