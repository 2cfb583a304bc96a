/*
 * Continues an icons request after a token refresh attempt. On success it registers a
 * FirebaseTokenSupplier as the FirebaseToken singleton, so later lookups return the new token. It
 * then rebuilds the icons call with that bearer token and the same page and limit, and retries it
 * through the network check and an IconsAvailabilityListener. The rebuilt call is stored in
 * callRef so whoever holds that reference sees the current call. If the refresh fails, the error
 * that triggered the refresh is reported instead.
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

class IconsTokenRefreshCallback (val callback: (Result<List<ExerciseIconDto>>) -> Unit,
                                 val callRef: Ref.ObjectRef<Call<List<ExerciseIconDto>>>,
                                 val refreshError: Throwable,
                                 val repository: DefaultExerciseRepository,
                                 val token: String,
                                 val page: Int,
                                 val limit: Int
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                // Register dynamically a new mechanism to fetch the token that contains the new one
                registerSingleton(
                    FirebaseToken::class,
                    FirebaseTokenSupplier(
                        newToken
                    )
                )

                // Rebuild the call and retry it
                val updatedCall = repository.exerciseServiceDataSource.icons(
                    token = BearerToken(newToken).toString(),
                    page = page,
                    limit = limit
                )

                // With no network the rebuilt call is never sent and the callback receives
                // NetworkUnavailable. The call is still stored in callRef below.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    // The availability repository is resolved at call time from the injection
                    // container. It decides whether IconsAvailabilityListener enqueues the call or
                    // reports BackendServerUnreachable.
                    val availabilityRepository : AvailabilityRepository = getInjected(AvailabilityRepository::class)
                    availabilityRepository.isAvailable(
                        IconsAvailabilityListener(
                            callback = callback,
                            call =  updatedCall
                        )
                    )
                }
                // This assignment runs after the retry was started, in both network branches, so
                // the ref always ends up holding the newest call.
                this.callRef.element = updatedCall
            } catch (ex: Throwable) {
                // Any exception while registering, rebuilding or dispatching becomes a generic
                // failure for the caller and is also sent to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(ex)))
                Firebase.crashlytics.recordException(ex)
            }
        }
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The caller gets the original refreshError rather than the refresh failure itself.
            callback(Result.failure(refreshError))
        }
    }
}
