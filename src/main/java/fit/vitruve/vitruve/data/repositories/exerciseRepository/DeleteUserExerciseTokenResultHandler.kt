/*
 * Resumes a delete-exercise request after a token refresh. A successful result registers the fresh
 * token through a provider and rebuilds the delete call with it. The call then passes through a
 * device-network check and a host-availability check, and
 * DeleteUserExerciseAfterRefreshAvailabilityCallback enqueues it. callRef is then pointed at the
 * new call. A failed refresh hands the caller the original error.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

class DeleteUserExerciseTokenResultHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val hardDelete: Boolean
) : Function1<Result<String>, Unit> {
    /**
     * A given Result takes exactly one of the two paths below, because a Result is either a
     * success or a failure.
     */
    override fun invoke(freshTokenResult: Result<String>) {
        if (freshTokenResult.isSuccess) {
            val freshToken = freshTokenResult.getOrThrow()
            try {
                // The refreshed token is stored as the FirebaseToken singleton through
                // DeleteUserExerciseNewTokenProvider before the retry is built.
                registerSingleton(FirebaseToken::class, DeleteUserExerciseNewTokenProvider(freshToken))
                val secondCall: Call<Unit> = repository
                    .exerciseServiceDataSource
                    .deleteUserExercise(
                        BearerToken(freshToken).toString(), exerciseId, hardDelete
                    )

                // With no device network the caller fails at once with NetworkUnavailable, and the
                // built call is never enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    val exception =
                        NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(exception))
                } else {
                    // Check internet availability on specific host
                    getInjected(AvailabilityRepository::class)
                        .isAvailable(
                            DeleteUserExerciseAfterRefreshAvailabilityCallback(callback, secondCall)
                        )
                }
                // This is assigned even when the call was not sent. An exception above skips it
                // and leaves the old value.
                callRef.element = secondCall
            } catch (exception: Throwable) {
                // Failures while registering, building or starting the availability check reach
                // the caller as a generic Failure and are recorded.
                callback(Result.failure(NetworkServiceError.Failure(exception)))
                Firebase.crashlytics.recordException(exception)
            }
        }

        freshTokenResult.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            // The refresh exception is dropped, and the caller receives the error that triggered
            // the refresh.
            callback(Result.failure(error))
        }
    }
}
