/*
 * Continues the tag request after a token refresh. A successful refresh makes
 * TagsFirebaseTokenFactory supply the new token as the FirebaseToken singleton. It then creates a
 * tags call that carries the new token. That call is sent only when a network is present and the
 * backend reports itself reachable. callRef then holds the new call. A failed refresh passes on
 * the stored error.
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
class TagsTokenRefreshHandler(
    private val callback: (Result<ExerciseTag>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseTag>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
): (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            // The success case was checked just above, so this does not throw.
            val newToken = result.getOrThrow()

            try {
                // Done before the request starts, so the new token stays registered whatever the
                // request's outcome.
                registerSingleton(FirebaseToken::class, TagsFirebaseTokenFactory(newToken))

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

                // Assigned only when every step above finished without throwing.
                callRef.element = call
            } catch (error: Throwable) {
                // Preparation errors are wrapped as NetworkServiceError.Failure before reaching
                // the caller.
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }

        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            // The stored error is reported instead of the refresh exception.
            callback(Result.failure(error))
        }
    }
}
