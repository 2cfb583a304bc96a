/*
 * Continues an exercise download after a token refresh finishes. On success it publishes the new
 * token as the injected FirebaseToken singleton and builds a fresh download call with that token
 * as bearer. The call is started only if NetworkUtils reports a network and
 * AvailabilityRepository, through BackendAvailabilityListener, reports the backend reachable. On a
 * failed refresh it logs and reports the error given at construction, not the refresh error.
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

class TokenRefreshHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val userId: String,
    private val templateFirebaseId: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                // This registration happens before the call is built, so later lookups of
                // FirebaseToken return the refreshed token.
                registerSingleton(FirebaseToken::class, FirebaseTokenSupplier(newToken))

                val enqueue = repository.exerciseServiceDataSource
                    .downloadExercise(BearerToken(newToken).toString(), userId, templateFirebaseId)

                // With no network, the callback gets NetworkUnavailable at once and the backend
                // check is skipped.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        BackendAvailabilityListener(
                            callback,
                            enqueue
                        )
                    )
                }
                // The new call is stored in the shared ref after the availability check is
                // requested, and also when the network is unavailable and the call is never
                // enqueued.
                callRef.element = enqueue
            } catch (exception: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(exception)))
                Firebase.crashlytics.recordException(exception)
            }
        }
        // exceptionOrNull is null for a successful result, so this block runs only when the
        // refresh failed.
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
