package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.NewExerciseFromTemplateDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import kotlin.jvm.internal.Ref
import retrofit2.Call

/**
 * CreateExerciseFromTemplateRequestHandler is responsible for handling the creation of a new exercise
 * and managing errors related to authentication and server failures.
 *
 * @param call The original Retrofit [Call]
 * @param callback The final callback to handle the result of the operation.
 * @param callRef A mutable reference to the current API call, allowing it to be updated after retries.
 * @param repository The exercise repository responsible for managing data.
 * @param token The current authentication token.
 * @param userId The user's unique identifier.
 * @param dto The data transfer object (DTO) for the exercise to be created.
 */
class CreateExerciseFromTemplateRequestHandler(
    private val call: Call<ExerciseDto>,
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val userId: String,
    private val dto: NewExerciseFromTemplateDto
) : (Boolean) -> Unit {

    /**
     * The token, user ID and DTO are passed on so that the response callback can rebuild the
     * request after a token refresh.
     */
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {

            val errorResult = Result.failure<ExerciseDto>(
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.BackendServerUnreachable
                )
            )

            // Propagate successful responses directly to the callback.
            if (errorResult.isSuccess) {
                callback(errorResult)
            }

            // Handle potential exceptions in the error result.
            val exception = errorResult.exceptionOrNull()
            // Errors are routed by type: Unauthorized always refreshes, InvalidResponse refreshes
            // only for some status codes, and anything else is passed through.
            if (exception != null) {
                when (exception) {
                    // Authentication errors and 401 or 5xx responses trigger a token refresh.
                    is AuthenticationError.Unauthorized -> {
                        // The refresh is forced, and the retry callback carries the triggering
                        // exception so it can be reported if the refresh fails.
                        getInjected(FirebaseAuthenticationDataSource::class)
                            .refreshToken(
                                true,
                                CreateExerciseFromTemplateTokenRefreshHandler(
                                    callback,
                                    callRef,
                                    exception,
                                    repository,
                                    token,
                                    userId,
                                    dto
                                )
                            )
                    }

                    is NetworkServiceError.InvalidResponse -> {
                        // The range is inclusive, so every status from 500 to 599 starts a forced
                        // token refresh, the same as a 401.
                        if (exception.httpCode == 401 || exception.httpCode in 500..599) {
                            getInjected(FirebaseAuthenticationDataSource::class)
                                .refreshToken(
                                    true,
                                    CreateExerciseFromTemplateTokenRefreshHandler(
                                        callback,
                                        callRef,
                                        exception,
                                        repository,
                                        token,
                                        userId,
                                        dto
                                    )
                                )
                        } else {
                            // Any other HTTP status, such as 400 or 404, is returned without a
                            // retry.
                            callback(Result.failure(exception))
                        }
                    }

                    // Handle other exceptions by passing them to the callback.
                    else -> callback(Result.failure(exception))
                }
            }
        } else {
            // If the server is available, proceed with the API call
            call.enqueue(
                DefaultExerciseRepositoryCreateExerciseFromTemplateCallback(
                    callback,
                    callRef,
                    repository,
                    token,
                    userId,
                    dto
                )
            )
        }
    }
}
