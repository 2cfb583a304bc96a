/*
 * Decides, once connectivity is known, whether to send a prepared exercise-list request or to
 * report a failure. When online it enqueues the given Retrofit call with a callback that carries
 * the shared call reference, repository and token. When offline it builds a backend-unreachable
 * error and passes only unauthorized, 401 and 5xx failures on to a token refresh, whose handler
 * builds and sends a new request.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback

/**
 * callRef is shared with the callbacks so that the call in flight can be replaced after a token
 * refresh.
 */
internal class AthleteExercisesForTrainingHandler(
    private val call: Call<List<ExerciseDto>>,
    private val callback: (Result<List<ExerciseDto>>) -> (Unit),
    private val callRef: Ref.ObjectRef<Call<List<ExerciseDto>>>,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : (Boolean) -> Unit {
    override fun invoke(online: Boolean) {
        if (!online) {
            val error =
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            val result = Result.failure<List<ExerciseDto>>(error)
            result.onSuccess {
                callback(Result.success(it))
            }
            val failure = result.exceptionOrNull()
            if (failure != null) {
                // Only unauthorized, 401 and server errors are retried after a token refresh
                if (failure !is AuthenticationError.Unauthorized) {
                    if (failure !is NetworkServiceError.InvalidResponse) {
                        callback(Result.failure(failure))
                        return
                    }
                    // Example: an InvalidResponse with httpCode 404 is reported here, while 401 or
                    // 503 goes on to the refresh.
                    if (failure.httpCode != 401 && failure.httpCode !in 500..599) {
                        callback(Result.failure(failure))
                        return
                    }
                }
                // The refresh handler keeps the original failure so it can report it if the
                // refresh itself fails.
                getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                    true, AthleteExercisesForTrainingTokenRefresh(
                        callback, callRef, failure, repository, token
                    )
                )
            }
        } else {
            val taskCallback: Callback<List<ExerciseDto>> =
                AthleteExercisesForTrainingCallback(callback, callRef, repository, token)
            // Enqueueing is asynchronous, and the result reaches callback through
            // AthleteExercisesForTrainingCallback.
            call.enqueue(taskCallback)
        }
    }
}
