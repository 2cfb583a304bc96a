/*
 * Reacts to the outcome of a token refresh during an icons request. On success it registers a
 * FirebaseToken for the new string and builds a replacement icons call, with that bearer token,
 * for the same page and limit. If the device is online, it passes the call and callback to the
 * injected AvailabilityRepository through IconsRetryAvailabilityHandler. Finally it stores the
 * replacement in the shared call reference. A failed refresh forwards the error the handler was
 * constructed with.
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

internal class RetryIconsTokenRefreshHandler(
    private val callback: (Result<List<ExerciseIconDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseIconDto>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val page: Int,
    private val limit: Int
): (Result<String>) -> Unit {
    override fun invoke(refreshResult: Result<String>) {
        val newListener: (Result<List<ExerciseIconDto>>) -> Unit = callback
        val currentCallRef = callRef

        // The success block and the onFailure block below are mutually exclusive, so only one path
        // reaches the callback for each refresh result.
        if (refreshResult.isSuccess) {
            /** Update firebase token with new token **/
            val newFirebaseToken = refreshResult.getOrThrow()
            try {
                // The token is registered before the replacement call is created, keyed by
                // FirebaseToken::class.
                registerSingleton(FirebaseToken::class) { FirebaseToken(newFirebaseToken) }
                val newCall = repository.exerciseServiceDataSource.icons(
                    bearerToken = BearerToken(newFirebaseToken).toString(),
                    page = page,
                    limit = limit
                )
                val networkUtils = NetworkUtils()
                val isNetworkAvailable = networkUtils.isNetworkAvailable()
                // With no network, the callback receives NetworkUnavailable, and the replacement
                // call is not given to the availability check.
                if (!isNetworkAvailable) {
                    val networkError = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    newListener(Result.failure(networkError))
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    availabilityRepository.isAvailable(
                        callback = IconsRetryAvailabilityHandler(
                            callback = newListener,
                            call = newCall
                        )
                    )
                }
                // This is reached after both network branches, so callRef is updated even when the
                // call was never passed on.
                currentCallRef.element = newCall
            } catch (e: Throwable) {
                // Errors thrown while registering, building the call or checking availability are
                // reported as a generic Failure and recorded in Crashlytics.
                val retryError = NetworkServiceError.Failure(e)
                newListener(Result.failure(retryError))
                Firebase.crashlytics.recordException(e)
            }
        }

        // The original request's error is forwarded, not the exception from the refresh itself.
        refreshResult.onFailure {
            Log.e("retrofit", "Could not refresh token")
            newListener(Result.failure(error))
        }
    }

}
