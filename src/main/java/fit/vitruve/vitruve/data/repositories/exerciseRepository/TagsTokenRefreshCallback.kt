/*
 * Resumes the tag request once a token refresh finishes. On success it registers the new token as
 * the FirebaseToken singleton and builds a new tags call with it. The call runs only if the device
 * has a network and the backend reports that it is reachable. The built call is stored in callRef
 * so the holder of that reference sees the retried call. On failure it reports the error it was
 * constructed with.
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
import kotlin.Result
import kotlin.jvm.internal.Ref
import retrofit2.Call

/**
 * Continuation of `tags` that executes the network request after refreshing the firebase auth
 * token.
 */
class TagsTokenRefreshCallback(
    private val callback: (Result<ExerciseTag>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseTag>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
): (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            // Cannot throw, because the success case was just checked.
            val newToken = result.getOrThrow()

            try {
                // Registered first, so later lookups of FirebaseToken get the new token even if
                // the request then fails.
                registerSingleton(
                    FirebaseToken::class,
                    TagsRefreshedTokenFactory(newToken)
                )

                val call: Call<ExerciseTag> =
                    repository.exerciseServiceDataSource.tags(BearerToken(newToken).toString())

                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        )
                    )
                } else {
                    getInjected<AvailabilityRepository>().isAvailable(
                        TagsNetworkCheckHandler(callback, call)
                    )
                }

                // Set after the check has started, and not set at all if anything above throws.
                callRef.element = call
            } catch (error: Throwable) {
                // Any exception while preparing the call reaches the caller wrapped as
                // NetworkServiceError.Failure.
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }

        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            // The caller receives the constructor's error, not the refresh exception.
            callback(Result.failure(error))
        }
    }
}
