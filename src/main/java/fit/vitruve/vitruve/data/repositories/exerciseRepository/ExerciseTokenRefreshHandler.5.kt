/*
 * Resumes an exercise request once a token refresh finishes; an instance is the callback that
 * receives the refreshed-token result. On success it registers a supplier for the new token and
 * builds the exercise call with that token. It then either fails at once when the device reports
 * no network, or passes the call and the caller's callback to AvailabilityResultHandler through
 * the injected AvailabilityRepository. The built call is stored in the shared callRef. On a failed
 * refresh the caller gets the error passed in at construction.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

class ExerciseTokenRefreshHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String
) : (Result<String>) -> Unit {
    /**
     * A Result is either a success or a failure, so exactly one of the two if-blocks below runs.
     */
    override fun invoke(freshTokenResult: Result<String>) {
        if(freshTokenResult.isSuccess) {
            val newToken = freshTokenResult.getOrThrow()
            try {
                // This runs first, so if registering throws, no call is built and the catch below
                // reports the failure.
                registerSingleton(FirebaseToken::class, FreshFirebaseTokenSupplier(newToken))
                val call = repository.exerciseServiceDataSource.exercise(
                    BearerToken(newToken).toString(),
                    exerciseId
                )
                // The call has been built but is not started on this path; the caller gets
                // NetworkUnavailable and the availability check is never asked.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError
                                .ConnectionError(ConnectionFailure.NetworkUnavailable)
                        )
                    )
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        AvailabilityResultHandler(callback, call)
                    )
                }
                // Set on both branches, including the no-network one, and only after the call has
                // been handed to the availability check.
                callRef.element = call
            } catch (e: Throwable) {
                // Any throwable from registering, building or dispatching becomes
                // NetworkServiceError.Failure and is also recorded in Crashlytics; callRef keeps
                // its old value if the throw happened before the assignment.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        if(freshTokenResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            // The refresh's own exception is dropped; the caller sees the error that triggered the
            // refresh.
            callback(Result.failure(error))
        }

    }
}
