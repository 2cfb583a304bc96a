/*
 * Decides what happens to an edit-custom-exercise request once the backend availability check
 * reports back. If the backend is reachable, the prepared Retrofit call is enqueued with
 * EditCustomExerciseRetryCallback. Otherwise a BackendServerUnreachable connection failure is
 * built and dispatched: Unauthorized errors, and InvalidResponse errors with HTTP 401 or 5xx, go
 * to a token refresh that EditCustomExerciseTokenHandler completes, and any other error goes to
 * the callback as a failure. The callback, the shared call reference and the request data are
 * handed unchanged to whichever handler comes next.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.UpdateCustomExerciseDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import kotlin.jvm.internal.Ref

import retrofit2.Call

/**
 * Implements (Boolean) -> Unit, so an availability check can invoke it directly with its answer.
 */
class EditCustomExerciseAvailabilityHandler(
    private val call: Call<ExerciseDto>,
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updateCustomExerciseDto: UpdateCustomExerciseDto
): (Boolean) -> Unit {
    override operator fun invoke(
        backendServerIsAvailable: Boolean
    ) {
        if (!backendServerIsAvailable) {
            val callbackResult =
                Result.failure<ExerciseDto>(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            if (callbackResult.isSuccess) callback(callbackResult)
            val error = callbackResult.exceptionOrNull()
            if (error != null) {
                // Unauthorized errors and certain HTTP codes are routed to a token refresh whose
                // handler rebuilds and resends the request; every other error ends the request
                // here.
                when (error) {
                    is AuthenticationError.Unauthorized -> {
                        getInjected(FirebaseAuthenticationDataSource::class)
                            .refreshToken(
                                true,
                                EditCustomExerciseTokenHandler(
                                    callback, callRef, error, repository, token, exerciseId, updateCustomExerciseDto
                                )
                            )
                    }
                    is NetworkServiceError.InvalidResponse -> {
                        when (error.httpCode) {
                            // Example: an InvalidResponse with httpCode 503 matches 500..599 and
                            // is refreshed like a 401, while a 404 falls to the else branch and is
                            // reported unchanged.
                            401, in 500..599 -> {
                                getInjected(FirebaseAuthenticationDataSource::class)
                                    .refreshToken(
                                        true,
                                        EditCustomExerciseTokenHandler(
                                            callback, callRef, error, repository, token, exerciseId, updateCustomExerciseDto
                                        )
                                    )
                            }
                            else -> callback(Result.failure(error))
                        }

                    }
                    else -> callback(Result.failure(error))
                }
            }
            // Returning here keeps the original call from being enqueued when the backend is
            // unreachable.
            return
        }
        // The retry callback gets the same callback, call reference and request data as the token
        // handler.
        call.enqueue(
            EditCustomExerciseRetryCallback(
                callback, callRef, repository, token, exerciseId, updateCustomExerciseDto
            )
        )
    }
}
