package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.NewExerciseDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import kotlin.jvm.internal.Ref

import retrofit2.Call

/**
 * Callback for server reachability state before creating an exercise
 *
 * This callback is used to check if the server is reachable before attempting to create an exercise.
 * If the server is not reachable, the method will trigger a token refresh attempt if the error is an
 * [AuthenticationError.Unauthorized] error or an [NetworkServiceError.InvalidResponse] with a
 * response code of 401 or 5xx. If the token refresh attempt fails, the method will return the original error.
 *
 * If the server is reachable, the method will proceed with the exercise creation by enqueuing the
 * call with an [ExerciseResponseCallback].
 *
 * @property call The call to be executed if the server is reachable.
 * @property callback The callback to be called with the result of the exercise creation.
 * @property callRef A reference to the [Call] object to allow cancellation.
 * @property repository The repository used to create the exercise.
 * @property token The original token used for authentication.
 * @property userId The ID of the user for whom the exercise will be created.
 * @property newExerciseDto The DTO object representing the new exercise.
 *
 */
class ServerReachabilityCallback(
    private val call: Call<ExerciseDto>,
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val userId: String,
    private val newExerciseDto: NewExerciseDto
) : (Boolean) -> Unit {

    /**
     * A true check enqueues the original call through ExerciseResponseCallback. A false check
     * reports a failure, and may first try a token refresh.
     */
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            // If the backend service is not available, we build the corresponding failure
            val backendServerNotAvailableResult = Result.failure<ExerciseDto>(
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            )

            // Then, we check if the error is an authentication error or an invalid response error with a 401 or 5xx code
            // in this case we refresh the token and retry the request
            backendServerNotAvailableResult.getOrNull()?.let { callback(backendServerNotAvailableResult) }
            // The failure built above always has an exception, so only this branch delivers the
            // result.
            backendServerNotAvailableResult.exceptionOrNull()?.let {
                // A token refresh is tried only for Unauthorized, or for an InvalidResponse with
                // code 401 or 500..599. Any other error is passed on unchanged.
                if (it is AuthenticationError.Unauthorized || (it is NetworkServiceError.InvalidResponse && (it.httpCode == 401 || it.httpCode in 500..599))) {
                    val firebaseAuthenticationDataSource =
                        getInjected(FirebaseAuthenticationDataSource::class)
                    firebaseAuthenticationDataSource.refreshToken(
                        true,
                        TokenRefreshResultCallback(
                            callback = callback,
                            callRef = callRef,
                            error = it,
                            repository = repository,
                            token = token,
                            userId = userId,
                            newExerciseDto = newExerciseDto
                        )
                    )
                } else {
                    // No refresh or retry happens here, and the caller sees the original error.
                    callback(Result.failure(it))
                }
            }
        } else {
            // proceed with the request
            val responseCallback = DefaultExerciseRepositoryCreateExerciseCallback(
                callback = callback,
                callRef = callRef,
                repository = repository,
                token = token,
                userId = userId,
                newExerciseDto = newExerciseDto
            )
            // The call is enqueued only after a positive check, and a Call can be enqueued only
            // once.
            call.enqueue(responseCallback)
        }
    }
}
