/*
 * Handles the answer of a backend availability check made before creating a training. When the
 * backend is available, the prepared create call is enqueued with a CreateTrainingCallback that
 * wraps the caller's callback. Otherwise a BackendServerUnreachable failure is built and
 * classified by error type. Invalid-response and unauthorized errors can start a forced token
 * refresh, which hands the callback, call holder, error, repository, token and training on to
 * TrainingTokenRefreshHandler.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.newTraining.CreatedTrainingDto
import fit.vitruve.vitruve.data.models.training.newTraining.NewTrainingDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import kotlin.jvm.internal.Ref

import retrofit2.Call

/**
 * Used as the (Boolean) -> Unit callback of an availability check. call must not have been
 * enqueued yet, because a Retrofit call can be enqueued only once and invoke enqueues it on the
 * available path.
 */
class CreateTrainingAvailabilityHandler(
    private val call: Call<CreatedTrainingDto>,
    private val callback: (Result<CreatedTrainingDto>) -> Unit,
    private val callHolder: Ref.ObjectRef<Call<CreatedTrainingDto>?>,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val training: NewTrainingDto,
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (isAvailable) {
            // On this path only the caller's callback goes into the wrapper, and callHolder is not
            // touched.
            call.enqueue(
                CreateTrainingCallback(callback)
            )
        } else {
            val result = Result.failure<CreatedTrainingDto>(
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            )
            if (result.isSuccess) {
                callback(result)
            }
            result.exceptionOrNull()?.let { error ->
                when (error) {
                    is NetworkServiceError.InvalidResponse,
                    AuthenticationError.Unauthorized -> {
                        // Unauthorized and server errors get a token refresh before failing
                        val refreshTokenOnError =
                            if (error is NetworkServiceError.InvalidResponse) {
                                // An InvalidResponse asks for a refresh only for 401 or for a code
                                // from 500 to 599, because until excludes 600. So 503 refreshes,
                                // while 404 skips the refresh and fails at once. Unauthorized
                                // always refreshes.
                                error.httpCode == 401 || error.httpCode in 500.until(600)
                            } else {
                                true
                            }

                        if (refreshTokenOnError) {
                            getInjected(FirebaseAuthenticationDataSource::class)
                                .refreshToken(
                                    force = true,
                                    callback = TrainingTokenRefreshHandler(
                                        callback,
                                        callHolder,
                                        error,
                                        repository,
                                        token,
                                        training
                                    )
                                )
                            // Returning here leaves reporting to the refresh handler, so the error
                            // is not also sent to the callback below.
                            return
                        }
                        callback(Result.failure(error))
                    }

                    else -> callback(Result.failure(error))
                }

            }
        }
    }
}
