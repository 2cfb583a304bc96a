/*
 * Handles the result of a token refresh for the exercise templates request. On success it
 * registers a token provider, builds a new templates call whose bearer header uses the new token,
 * and enqueues the call only if the device has a network and the backend reports itself available.
 * The built call is stored in callRef so the caller can reach it. A failed refresh reports the
 * error given at construction rather than the refresh exception.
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

internal class RefreshTokenResultHandler(
    private val callback: (Result<List<ExerciseTemplateDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseTemplateDto>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val tokenRef = result.getOrThrow()

            try {
                // Registered before the call is built, so later FirebaseToken lookups through the
                // injector resolve to the provider for tokenRef.
                registerSingleton(FirebaseToken::class, NewFirebaseTokenProvider(tokenRef))

                // The request header and the registered provider both use tokenRef.
                val call = repository.exerciseServiceDataSource.exercisesTemplates(BearerToken(tokenRef).toString())

                // With no network the call is still built and stored but never enqueued, and the
                // caller gets NetworkUnavailable.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                            return@isAvailable
                        }

                        // The response is handled by ExercisesTemplatesCallbackRefresh, which
                        // receives the same callback.
                        call.enqueue(ExercisesTemplatesCallbackRefresh(callback))
                    }
                }

                // This assignment runs whether or not the call ends up enqueued.
                callRef.element = call
            } catch (e: Throwable) {
                // Any exception thrown during registration, call building or the checks is wrapped
                // as Failure and also recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // A Result is either success or failure, so only one of the two branches runs for a given
        // result.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
