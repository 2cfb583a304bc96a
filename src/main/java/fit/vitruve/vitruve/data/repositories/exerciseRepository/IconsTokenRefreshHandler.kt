/*
 * Continues an icons request after a token refresh attempt. On success it stores the refreshed
 * token as the FirebaseToken singleton and builds a new icons call with the same page and limit.
 * It sends that call through the network check, then the availability check, then
 * IconsAvailabilityHandler, and puts the call into the shared reference so whoever holds the
 * reference sees the replacement. When the refresh fails, the callback receives the error this
 * handler was built with, not the refresh failure.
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

class IconsTokenRefreshHandler(
    private val callback: (Result<List<ExerciseIconDto>>) -> Unit,
    private val call: Ref.ObjectRef<Call<List<ExerciseIconDto>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val page: Int,
    private val limit: Int
) : ((
    Result<String>
) -> Unit) {
    override fun invoke(result: Result<String>) {
        result.onSuccess { refreshedToken ->
            try {
                // The new token is registered before the replacement call is built.
                registerSingleton(FirebaseToken::class) { FirebaseToken(refreshedToken) }

                // The call is only created here; IconsAvailabilityHandler enqueues it later, once
                // the backend is reported available.
                val newCallLocal = repository.exerciseServiceDataSource.icons(
                    BearerToken(refreshedToken).toString(),
                    page, limit
                )

                // Without a network the callback fails with NetworkUnavailable, and the new call
                // is never enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        IconsAvailabilityHandler(
                            callback,
                            newCallLocal
                        )
                    )
                }

                // This runs after either branch, so the reference holds the newest call even when
                // the network was unavailable and the call was never sent.
                call.element = newCallLocal
            } catch (error: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }

        result.onFailure {
            Log.e(
                "retrofit",
                "Could not refresh token"
            )

            // The refresh failure's own exception is dropped; only a fixed log line is written,
            // and the original error is passed on.
            callback(Result.failure(error))
        }
    }

}
