/*
 * Continues an exercise download after a Firebase token refresh. On success it publishes the new
 * token as the injected FirebaseToken and builds a fresh download call with it. It then either
 * hands that call to the availability check or fails with NetworkUnavailable, and it stores the
 * new call in callRef for the caller. On failure it reports the original error passed in, not the
 * refresh error.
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

internal class TokenRefreshHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val userId: String,
    private val templateFirebaseId: String,
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        result.onSuccess { newFirebaseToken ->
            try {
                // The token is registered before the call is built, so later lookups of
                // FirebaseToken return the refreshed value.
                registerSingleton(FirebaseToken::class, NewFirebaseTokenProvider(newFirebaseToken))

                val newCall =
                    repository.exerciseServiceDataSource.downloadExercise(
                        BearerToken(newFirebaseToken).toString(),
                        userId,
                        templateFirebaseId,
                    )

                if (NetworkUtils().isNetworkAvailable()) {
                    val availabilityRepo = getInjected(AvailabilityRepository::class)

                    availabilityRepo.isAvailable(
                        AvailabilityResultHandler(callback, newCall),
                    )
                } else {
                    callback(
                        Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)),
                    )
                }
                // callRef is set in both branches, after the availability check has started, so it
                // holds the new call even when the request was already reported as failed.
                callRef.element = newCall
            } catch (error: Throwable) {
                // Any exception while registering, building the call or checking availability is
                // reported as NetworkServiceError.Failure and recorded to Crashlytics.
                callback(
                    Result.failure(NetworkServiceError.Failure(error)),
                )
                Firebase.crashlytics.recordException(error)
            }
        }

        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // Reports the error that triggered the refresh, not the failure of the refresh itself.
            callback(Result.failure(this.error))
        }
    }
}
