/*
 * Decides what happens to a prepared exercise-edit call once backend availability is known. When
 * the backend is reachable, the call is enqueued with an EditNoCustomExerciseResponseCallback
 * carrying the caller's callback, the shared call reference, the repository, the token, the
 * exercise id and the body. When it is not, a BackendServerUnreachable connection failure is built
 * and run through an error filter. The filter either hands the error straight to the callback or
 * starts a forced token refresh whose handler retries the edit.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.UpdateNoCustomExerciseDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import kotlin.jvm.internal.Ref

import retrofit2.Call

/**
 * Implements (Boolean) -> Unit, so it can be passed wherever a Boolean result listener is
 * expected.
 */
internal class EditNoCustomExerciseAvailabilityHandler(
    private val call: Call<ExerciseDto>,
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>?>,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val dto: UpdateNoCustomExerciseDto
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (isAvailable) {
            // Backend is reachable: proceed with the call
            val responseCallback = EditNoCustomExerciseResponseCallback(
                callback,
                callRef,
                repository,
                this.token,
                this.exerciseId,
                this.dto
            )
            this.call.enqueue(responseCallback)
        } else {
            val result: Result<ExerciseDto> = Result.failure(
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            )
            result.onSuccess { value -> callback(Result.success(value)) }
            val error = result.exceptionOrNull()
            if (error != null) {
                // Unauthorized always leads to a token refresh. InvalidResponse leads to a refresh
                // only for HTTP 401 or 500–599, so a 404 is delivered unchanged while a 503
                // triggers a refresh. Every other error type is delivered to the callback as it
                // is.
                if (error !is AuthenticationError.Unauthorized) {
                    if (error !is NetworkServiceError.InvalidResponse) {
                        callback(Result.failure(error))
                        return
                    }
                    if (error.httpCode != 401 && error.httpCode !in 500..599) {
                        callback(Result.failure(error))
                        return
                    }
                }
                // Unauthorized or server-side failure: refresh the token and retry
                getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                    true,
                    EditNoCustomExerciseTokenRefreshHandler(
                        callback,
                        callRef,
                        error,
                        repository,
                        token,
                        exerciseId,
                        dto
                    )
                )
            }
        }
    }
}
