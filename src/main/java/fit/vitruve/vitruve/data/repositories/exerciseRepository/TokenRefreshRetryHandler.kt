/*
 * Retries an exercise icons request after a token refresh, in the same steps as
 * TokenRefreshHandler, but registers NewTokenProvider as the FirebaseToken supplier. On success,
 * the new call reuses page and limit and carries the refreshed token via BearerToken. Local
 * network availability is checked before backend availability, and the new call is stored in
 * callRef. A failed refresh forwards the error that triggered it.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseIconDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

class TokenRefreshRetryHandler(
    private val callback: (Result<List<ExerciseIconDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseIconDto>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val page: Int,
    private val limit: Int
) : (Result<String>) -> Unit {
    override fun invoke(tokenResult: Result<String>) {
        if (tokenResult.isSuccess) {
            val newToken = tokenResult.getOrThrow()
            try {
                // The provider is registered before the call is built, so FirebaseToken lookups
                // made after this point see the refreshed value.
                registerSingleton<FirebaseToken>(NewTokenProvider(newToken))
                val call = repository.exerciseServiceDataSource.icons(
                    BearerToken(newToken).toString(), page, limit
                )
                val isNetworkAvailable =
                    NetworkUtils().isNetworkAvailable()
                // Without local connectivity the callback gets NetworkUnavailable, and the backend
                // check and the enqueue never happen.
                if (!isNetworkAvailable) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    getInjected<AvailabilityRepository>().isAvailable(
                        TokenRefreshAvailabilityHandler(callback, call)
                    )
                }
                // The call is stored whether or not it was dispatched, replacing the call
                // previously held by callRef.
                callRef.element = call
            } catch (e: Throwable) {
                // Exceptions from registering, building or the availability lookup become a
                // generic Failure and are recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // This is reached only when the refresh failed, since a successful Result has no
        // exception. The callback then gets the original error.
        if (tokenResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
