/*
 * Continues a request after a token refresh. On success it registers the new token as the
 * FirebaseToken singleton and retries the exercise-template fetch with a bearer header built from
 * it. On failure it reports the error it was constructed with. A retry first checks the local
 * network, then asks AvailabilityRepository whether the backend is up, and only then enqueues the
 * call with ExercisesTemplatesResponseCallback, which delivers the final Result. The built call is
 * published through callRef so whoever holds that reference sees the retried call.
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

class ExercisesTemplatesTokenHandler(
    private val callback: (Result<List<ExerciseTemplateDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseTemplateDto>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>)
    {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            // Exceptions thrown synchronously here, while registering, building or starting the
            // request, are recorded and turned into a Failure result.
            try {
                registerSingleton<FirebaseToken> {
                    FirebaseToken(newToken)
                }
                val call = repository.exerciseServiceDataSource
                    .exercisesTemplates(BearerToken(newToken).toString())

                // First check connectivity
                if (!NetworkUtils().isNetworkAvailable()) {
                    val e = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(e))
                } else {
                    // Then check server availability before making the actual request
                    val availabilityService: AvailabilityRepository = getInjected()
                    availabilityService.isAvailable { isAvailable ->
                        if (!isAvailable) {
                            // Server is not available, return appropriate error
                            val serviceError = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                            callback(Result.failure(serviceError))
                            return@isAvailable
                        }

                        // Server is available, proceed with actual request
                        call.enqueue(ExercisesTemplatesResponseCallback(callback))
                    }
                }
                // This assignment happens on every path through the try, including when the
                // network is unavailable and the call is never enqueued.
                callRef.element = call
            } catch (e: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // The two checks are mutually exclusive, so the callback fires once. The refresh's own
        // exception is dropped, and the original error is reported instead.
        if (result.isFailure) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
