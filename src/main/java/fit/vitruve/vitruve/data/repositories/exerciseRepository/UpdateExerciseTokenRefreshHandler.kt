/*
 * Finishes an exercise update once a token refresh returns, and reports through callback. On
 * success it registers the new token as a FirebaseToken, builds the update call with that bearer
 * token, and checks device connectivity before asking AvailabilityRepository about the backend.
 * The UpdateExerciseAvailabilityCheck then enqueues the call with an
 * UpdateExerciseResponseCallback. The built call is written into the shared callRef. On a refresh
 * failure, the original error is forwarded.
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

class UpdateExerciseTokenRefreshHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updatedFields: Map<String, Any>
): (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        // A Result is either a success or a failure, so exactly one of these two blocks runs on
        // each invoke.
        result.onSuccess {
            try {
                registerSingleton { FirebaseToken(it) }

                val call = repository.exerciseServiceDataSource.updateExercise(
                    BearerToken(it).toString(),
                    exerciseId,
                    updatedFields
                )

                // With no network, NetworkUnavailable is reported and the backend availability
                // check is skipped.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(NetworkServiceError.ConnectionError(
                        ConnectionFailure.NetworkUnavailable
                    ).asFailure())
                } else {
                    getInjected<AvailabilityRepository>().isAvailable(
                        UpdateExerciseAvailabilityCheck(callback, call)
                    )
                }

                // The call is stored even when it was never enqueued; an exception above leaves
                // callRef unchanged.
                callRef.element = call
            } catch (error: Throwable) {
                // Errors thrown while building the call or starting the checks become a generic
                // Failure and are also sent to Crashlytics.
                callback(NetworkServiceError.Failure(error).asFailure())
                Firebase.crashlytics.recordException(error)
            }
        }

        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // this.error is the handler's constructor argument, not the refresh failure, so
            // callers see the error that caused the refresh.
            callback(this.error.asFailure())
        }
    }

}
