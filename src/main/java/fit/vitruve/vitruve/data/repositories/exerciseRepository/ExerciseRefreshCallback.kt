/*
 * Continues a single-exercise request once a backend availability check has answered. When the
 * backend is reachable, it enqueues the prepared Retrofit call with an ExerciseCallback. When it
 * is not reachable, it builds a failure and chooses between reporting it at once and starting a
 * forced token refresh. The caller's callback, the shared callRef, the repository, the token and
 * the exercise id are passed unchanged to whichever callback comes next.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import kotlin.jvm.internal.Ref
import retrofit2.Call

class ExerciseRefreshCallback(
    private val enqueueCall: Call<ExerciseDto>,
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String
) : (Boolean) -> Unit {
    /**
     * available is false when the backend is not reachable; only then is an error built, and only
     * when it is true is the call enqueued.
     */
    override fun invoke(available: Boolean) {
        if (!available) {
            val result = Result.failure<ExerciseDto>(
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.BackendServerUnreachable
                )
            )
            result.onSuccess {
                callback(result)
            }
            val error = result.exceptionOrNull()
            // The failure built above is a ConnectionError, so it takes the else branch and goes
            // straight to callback. Only Unauthorized, or InvalidResponse with a qualifying code,
            // would reach the refresh.
            error?.let {
                // Unauthorized errors, 401 and 5xx responses go through a token refresh
                when (it) {
                    is AuthenticationError.Unauthorized -> {}
                    is NetworkServiceError.InvalidResponse -> {
                        // Example: httpCode 404 is neither 401 nor in 500..599, so it is reported
                        // directly; 503 falls through to the refresh.
                        if (it.httpCode != 401 && it.httpCode !in 500..599) {
                            callback(result)
                            return
                        }
                    }

                    else -> {
                        callback(result)
                        return
                    }
                }
                // The refresh is forced (true), and RefreshTokenCallback receives the original
                // error together with what it needs to rebuild the request.
                getInjected(FirebaseAuthenticationDataSource::class).refreshToken(true,
                    RefreshTokenCallback(
                        callback,
                        callRef,
                        error,
                        repository,
                        token,
                        exerciseId
                    )
                )
            }
            // Returning here keeps the unavailable path from also enqueueing the call.
            return
        }
        // The same callback and callRef travel into ExerciseCallback, which handles the response.
        enqueueCall.enqueue(
            ExerciseCallback(callback, callRef, repository, token, exerciseId)
        )
    }
}
