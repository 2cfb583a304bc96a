/*
 * Retries creating an exercise from a template once a token refresh has finished. On success it
 * registers the new token, builds a fresh create call with it as a bearer header, checks the
 * device network and then the backend's availability, and enqueues the call only after both pass.
 * The new call is then stored in the shared reference. Anything thrown along the way is reported
 * as a Failure and recorded to Crashlytics.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.NewExerciseFromTemplateDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

/**
 * Same retry flow as CreateExerciseFromTemplateAfterTokenRefresh. Response handling is delegated to
 * CreateExerciseFromTemplateCallback, and the token is registered through a supplier class.
 */
class CreateExerciseFromTemplateTokenRefreshCallback(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val userId: String,
    private val newExerciseFromTemplateDto: NewExerciseFromTemplateDto,
) : (Result<String>) -> Unit {
    /**
     * Exactly one of the two blocks below runs, because a Result is either a success or a failure.
     */
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            try {
                // This cannot throw here, because isSuccess was checked above.
                val newToken = result.getOrThrow()
                // The supplier returns a FirebaseToken that wraps newToken.
                registerSingleton<FirebaseToken>(NewFirebaseTokenSupplier(newToken))

                // The call is only built here. It is sent later, and only if both checks below
                // pass.
                val newCall =
                    repository
                        .exerciseServiceDataSource
                        .createExerciseFromTemplate(
                            BearerToken(newToken).toString(),
                            userId,
                            newExerciseFromTemplateDto,
                        )
                // The device check comes first, so when offline the availability query is never
                // made.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository = getInjected<AvailabilityRepository>()
                    // The outcome is delivered inside this lambda, either by enqueuing the call or
                    // by reporting BackendServerUnreachable.
                    availabilityRepository.isAvailable { isAvailable ->
                        if (isAvailable) {
                            newCall.enqueue(CreateExerciseFromTemplateCallback(callback))
                        } else {
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                        }
                    }
                }
                // The call is stored on every path that doesn't throw, including offline and
                // unreachable.
                callRef.element = newCall
            } catch (e: Throwable) {
                // Reached when token registration, building the call or the checks throw. callRef
                // keeps its previous call, because the assignment above is skipped.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // After a failed refresh, the original error is forwarded instead of the refresh
        // exception.
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
