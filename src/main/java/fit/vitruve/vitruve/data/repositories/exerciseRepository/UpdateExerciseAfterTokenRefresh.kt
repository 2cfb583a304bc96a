/*
 * Retries an exercise update once a token refresh finishes, taking the refresh outcome as its
 * argument. On success it registers the new token for later injection and builds the update call
 * with it. It enqueues that call only after a local network check and an asynchronous backend
 * availability check both pass, and ExerciseUpdateCallback carries the results to the caller's
 * callback. On refresh failure, the callback gets the original error passed in at construction.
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

class UpdateExerciseAfterTokenRefresh(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val call: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updatedFields: Map<String, Any?>
) : (Result<String>) -> Unit {

    override fun invoke(tokenResult: Result<String>) {

        if (tokenResult.isSuccess) {
            val newToken = tokenResult.getOrThrow()
            try {
                // The token is registered before the request is built, so later FirebaseToken
                // lookups get the new value.
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))
                val exerciseResponse = repository.exerciseServiceDataSource.updateExercise(
                    BearerToken(newToken).toString(),
                    exerciseId,
                    updatedFields
                )

                // The call already exists at this point; if the network is down, it is still
                // stored below but never enqueued.
                val networkAvailable = NetworkUtils().isNetworkAvailable()

                if (!networkAvailable) {
                    val error =
                        NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(error))
                } else {
                    val availabilityRepository: AvailabilityRepository =
                        getInjected(AvailabilityRepository::class)

                    availabilityRepository.isAvailable { available ->
                        if (!available) {
                            val error =
                                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                            callback(Result.failure(error))
                            return@isAvailable
                        }

                        // The request is enqueued only inside the availability callback, once the
                        // backend reports that it is available.
                        exerciseResponse.enqueue(ExerciseUpdateCallback(callback = callback))
                    }
                }
                // The call is written to the shared Ref that the creator also holds, so the
                // creator can reach the retried call.
                call.element = exerciseResponse
            } catch (error: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }

        // A successful Result has no exception, so this branch runs only when the refresh failed.
        if (tokenResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
