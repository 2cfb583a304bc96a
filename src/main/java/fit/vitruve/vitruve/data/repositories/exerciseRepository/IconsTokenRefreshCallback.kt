/*
 * Handles the result of a token refresh for an icons request. On success it registers a provider
 * for the new token, builds a fresh icons call with the same page and limit, checks the network
 * and backend availability, and stores the call in callRef. On failure it logs the problem and
 * passes the original error to the callback.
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

class IconsTokenRefreshCallback(
    private val callback: (Result<List<ExerciseIconDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseIconDto>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val page: Int,
    private val limit: Int,
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()

            // Any throwable raised while registering, building the call or starting the
            // availability check is reported as Failure and then recorded in Crashlytics.
            try {
                registerSingleton(FirebaseToken::class, NewFirebaseTokenProvider(newToken))
                val call =
                    repository.exerciseServiceDataSource
                        .icons(
                            BearerToken(newToken).toString(),
                            page,
                            limit,
                        )
                // With no network, the new call is built but never sent, and the callback receives
                // NetworkUnavailable.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        IconsAvailabilityListener(
                            callback,
                            call,
                        ),
                    )
                }
                // The holder receives the new call in both branches, after the availability check
                // has been started.
                callRef.element = call
            } catch (e: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // A Result is either a success or a failure, so exactly one of the two blocks runs for
        // each invocation.
        if (result.isFailure) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
