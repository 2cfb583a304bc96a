/*
 * Retries the exercise templates request after a token refresh, the same way as the
 * inline-callback variant. The difference is that the token supplier and the response handling are
 * separate named objects. On a new token it registers the token through FirebaseTokenSupplier and
 * builds a bearer-authenticated call. It checks device connectivity, then backend availability,
 * and enqueues only when both pass. A failed refresh reports the error passed to the constructor.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseTemplateDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import kotlin.jvm.internal.Ref
import retrofit2.Call

class TokenRefreshHandler(private val callback: (Result<List<ExerciseTemplateDto>>) -> Unit, private val call: Ref.ObjectRef<Call<List<ExerciseTemplateDto>>?>, private val error : Throwable, private val repository: DefaultExerciseRepository, private val token: String) : (Result<String>) -> Unit {
    override fun invoke(tokenResult: Result<String>) {
        if (tokenResult.isSuccess) {
            try {
                val newToken = tokenResult.getOrThrow()
                // Registering a named supplier means each lookup builds a FirebaseToken from the
                // refreshed string.
                registerSingleton(FirebaseToken::class, FirebaseTokenSupplier(newToken))

                val bearerToken = BearerToken(newToken)

                val newCall =
                    repository.exerciseServiceDataSource.exercisesTemplates(bearerToken.toString())

                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable { result ->
                        if (!result) {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable
                                    )
                                )
                            )
                        } else {
                            // The same callback is handed to the response mapper, so HTTP results
                            // and transport failures reach the caller through this one path.
                            newCall.enqueue(exercisesTemplatesCallback(callback))
                        }
                    }
                }
                // The shared reference receives the new call even when a connectivity check failed
                // and the call was never enqueued.
                call.element = newCall
            } catch (e: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // Runs independently of the success block, and only for a failed refresh. The caller then
        // gets the original error, not the refresh exception.
        if (tokenResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }

    }

}
