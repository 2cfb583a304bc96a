/*
 * Resumes a tags request once a token refresh has finished: a new token leads to a rebuilt tags
 * call, and a failed refresh ends the request with the error that caused it. On success it
 * registers the new token and builds a call from the repository's exercise data source. It then
 * checks local connectivity and hands the call to the availability repository through
 * TagsAvailabilityCallback, which enqueues it with TagsResponseCallback. Every outcome reaches the
 * caller only through callback, as a Result of ExerciseTag.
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

class TagsAfterTokenRefresh(
    private val callback: (Result<ExerciseTag>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseTag>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        // Only one of the two blocks below runs, depending on whether the refresh produced a
        // token.
        result.onSuccess { newToken ->
            try {
                // Registers a provider under FirebaseToken::class that yields the refreshed token,
                // ahead of rebuilding the request.
                registerSingleton(
                    FirebaseToken::class,
                    TagsFirebaseTokenProvider(newToken)
                )
                val call = repository.exerciseServiceDataSource.tags(BearerToken(newToken).toString())
                val utils = NetworkUtils()
                // Without a local network the backend check is skipped and the caller gets
                // NetworkUnavailable at once, so the call is built but never enqueued.
                if (utils.isNetworkAvailable()) {
                    (getInjected<AvailabilityRepository>(AvailabilityRepository::class))
                        .isAvailable(
                            TagsAvailabilityCallback(
                                callback,
                                call
                            )
                        )
                } else {
                    callback.invoke(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                }
                // Stored in both branches, so whoever holds callRef refers to the rebuilt call
                // rather than the one that failed.
                callRef.element = call
            } catch (err: Throwable) {
                // Any throwable from registration, call building or the availability lookup
                // reaches the caller as Failure and is also recorded in Crashlytics.
                callback.invoke(Result.failure(NetworkServiceError.Failure(err)))
                Firebase.crashlytics.recordException(err)
            }
        }
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // Reports the original error that triggered the refresh, not the refresh failure
            // itself.
            callback.invoke(Result.failure(error))
        }
    }
}
