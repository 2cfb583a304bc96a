/*
 * Handles the result of a token refresh made while fetching exercise icons. On success it
 * registers a FirebaseToken built from the new string and creates a fresh icons call, authorised
 * with that token, for the same page and limit. If the device has a network, it passes that call
 * and the caller's callback to the injected AvailabilityRepository through IconsAvailabilityCheck.
 * The new call is then written into the shared call reference, so whoever holds that reference
 * sees the replacement. If the refresh failed, the error given at construction is reported
 * instead.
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

internal class IconsTokenRefreshHandler(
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

        // Success and failure are checked separately on the same Result; only one of the two
        // blocks can run for a given refresh outcome.
        if (refreshResult.isSuccess) {
            /** Update firebase token with new token **/
            val newFirebaseToken = refreshResult.getOrThrow()
            try {
                // The new token is registered before the retry call is built, under
                // FirebaseToken::class.
                registerSingleton(FirebaseToken::class) { FirebaseToken(newFirebaseToken) }
                val newCall = repository.exerciseServiceDataSource.icons(
                    bearerToken = BearerToken(newFirebaseToken).toString(),
                    page = page,
                    limit = limit
                )

                val networkUtils = NetworkUtils()
                val isNetworkAvailable = networkUtils.isNetworkAvailable()
                // When offline, the caller gets a NetworkUnavailable connection error and the new
                // call is never passed to the availability check.
                if (!isNetworkAvailable) {
                    val networkError = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    newListener(Result.failure(networkError))
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    availabilityRepository.isAvailable(
                        callback = IconsAvailabilityCheck(
                            callback = newListener,
                            call = newCall
                        )
                    )
                }
                // This runs after either network branch, so callRef points at the new call even
                // when that call was not handed on.
                currentCallRef.element = newCall
            } catch (e: Throwable) {
                // Anything thrown by registration, call creation, the network check or the
                // availability request ends here. It is reported to the caller as a generic
                // Failure and recorded in Crashlytics.
                val retryError = NetworkServiceError.Failure(e)
                newListener(Result.failure(retryError))
                Firebase.crashlytics.recordException(e)
            }
        }

        // The caller receives the error from the request that triggered the refresh, not the
        // refresh's own exception.
        refreshResult.onFailure {
            Log.e("retrofit", "Could not refresh token")
            newListener(Result.failure(error))
        }
    }

}
