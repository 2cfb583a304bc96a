/*
 * Continues an exercise-templates fetch after a Firebase token refresh completes. On a new token,
 * it registers that token, builds a fresh request with it, and then either reports that the
 * network is down or passes the request to ExercisesTemplatesRetryAvailabilityCheck. That check
 * enqueues the request with ExercisesTemplatesRetryCallback, which reports a 401 as Unauthorized.
 * If the refresh failed, the error that led to the refresh is reported instead.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseTemplateDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

/**
 * Token refresh handler
 *
 * This function is called when the firebase token refresh succeeds or fails; it starts the
 * [exercise templates fetch][DefaultExerciseRepository.exercisesTemplates] if the refresh is successful,
 * or reports the original error otherwise.
 */
class ExercisesTemplatesTokenRefreshHandler(
    val callback: (Result<List<ExerciseTemplateDto>>) -> Unit,
    val callRef: Ref.ObjectRef<Call<List<ExerciseTemplateDto>>>,
    val error: Throwable,
    val repository: DefaultExerciseRepository,
    val token: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                // The supplier is registered before the request is built, so FirebaseToken lookups
                // from here on get the new token.
                registerSingleton<FirebaseToken>(FirebaseTokenSupplier(newToken))

                // The fresh token goes into the request as a bearer token; the token field is not
                // used for it.
                val call = repository.exerciseServiceDataSource.exercisesTemplates(
                    BearerToken(newToken).toString()
                )

                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        )
                    )
                } else {
                    getInjected<AvailabilityRepository>().isAvailable(
                        ExercisesTemplatesRetryAvailabilityCheck(callback, call)
                    )
                }

                // The call is stored after the check starts, and also when the network is down and
                // it is never enqueued. Whoever shares callRef therefore always holds the newest
                // call.
                callRef.element = call
            } catch (e: Throwable) {
                // An exception from registration, request building or either check ends the flow
                // as a Failure and is recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }.onFailure {
            Log.e(
                "retrofit",
                "Could not refresh token"
            )

            // The refresh failure itself is dropped; the caller gets the error passed in at
            // construction.
            callback(Result.failure(error))
        }
    }
}
