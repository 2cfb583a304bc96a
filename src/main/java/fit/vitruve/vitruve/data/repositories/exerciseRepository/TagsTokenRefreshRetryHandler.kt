/*
 * Rebuilds and resends the exercise-tags request once a token refresh returns. On success the new
 * token replaces the injected FirebaseToken, and a call with that bearer token goes through the
 * network and backend availability checks. The Ref shared with the caller then points at that
 * call. On failure the callback gets the error given at construction.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseTag
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

internal class TagsTokenRefreshRetryHandler(
    private val callback: (Result<ExerciseTag>) -> Unit,
    private val call: Ref.ObjectRef<Call<*>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
):(Result<String>)->Unit {
    override fun invoke(res: Result<String>) {
        // A Result is either success or failure, so this block and the one at the end never both
        // run.
        if (res.isSuccess) {
            try {
                val newToken = res.getOrThrow()
                // Done first so anything resolving FirebaseToken afterwards sees the new token.
                registerSingleton(FirebaseToken::class, TagsNewTokenSupplier(newToken))
                val newCall = repository.exerciseServiceDataSource.tags(
                    BearerToken(newToken).toString()
                )
                // When the device is offline, the new call is never sent and NetworkUnavailable is
                // reported.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    val availability =
                        getInjected(AvailabilityRepository::class)
                    availability.isAvailable(
                        TagsAvailabilityHandler(callback, newCall)
                    )
                }

                // Updated whether or not the call was dispatched, so the Ref tracks the newest
                // call.
                call.element = newCall
            } catch (error: Throwable) {
                // Any throw while building or dispatching the call is wrapped as Failure and
                // recorded.
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }
        if (res.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            // Reports the constructor's error rather than why the refresh failed.
            callback(Result.failure(error))
        }

    }
}
