/*
 * Runs after a token refresh for an exercise update, and delivers the final outcome through
 * callback. On a new token it registers that token, builds the update call with a bearer header,
 * and stops early if the device has no network. Otherwise it asks AvailabilityRepository whether
 * the backend is reachable, and passes an AvailabilityCheck that enqueues the call. The built call
 * is also stored in callRef, shared with the caller. If the refresh fails, the earlier error given
 * to the constructor is reported instead.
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

class UpdateExerciseTokenHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updatedFields: Map<String, Any>
): (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        result.onSuccess {
            try {
                // The new token is registered before the call is built, so later lookups through
                // the injection helper see the refreshed value.
                registerSingleton { FirebaseToken(it) }

                val call = repository.exerciseServiceDataSource.updateExercise(
                    BearerToken(it).toString(),
                    exerciseId,
                    updatedFields
                )

                // When the device has no network, the call is built but never enqueued, and the
                // error is reported at once.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(NetworkServiceError.ConnectionError(
                        ConnectionFailure.NetworkUnavailable
                    ).asFailure())
                } else {
                    getInjected<AvailabilityRepository>().isAvailable(
                        AvailabilityCheck(callback, call)
                    )
                }

                // This runs in both network branches, so callRef holds the call even when it was
                // not enqueued. It stays unset only if an exception occurred above.
                callRef.element = call
            } catch (error: Throwable) {
                // Any exception while building or dispatching the call is reported as a Failure
                // and also recorded to Crashlytics.
                callback(NetworkServiceError.Failure(error).asFailure())
                Firebase.crashlytics.recordException(error)
            }
        }

        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The refresh failure itself is dropped; callback receives the error this handler was
            // built with.
            callback(this.error.asFailure())
        }
    }

}
