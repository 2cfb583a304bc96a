/*
 * Serves as the availability callback for deleting a user exercise. When the backend is reachable,
 * it enqueues the prepared delete call with a DefaultExerciseRepositoryDeleteUserExerciseCallback
 * that carries the result callback, callRef, repository, token, exercise id and hardDelete flag.
 * Otherwise it builds a failed Result and dispatches on its error. Unauthorized, or
 * InvalidResponse with HTTP 401 or 5xx, starts a token refresh through
 * FirebaseAuthenticationDataSource with a DeleteUserExerciseRetryTokenHandler. Any other error
 * goes straight to the callback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import kotlin.jvm.internal.Ref
import retrofit2.Call

internal class DeleteUserExerciseTask(
    private val call: Call<Unit>,
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val hardDelete: Boolean,
) : (Boolean) -> Unit {

    /**
     * Only the true branch touches call; the false branch does not enqueue it.
     */
    override fun invoke(isAvailable: Boolean) {
        if (isAvailable) {
            call.enqueue(DefaultExerciseRepositoryDeleteUserExerciseCallback(
                callback = callback,
                callRef = callRef,
                repository = repository,
                token = token,
                exerciseId = exerciseId,
                hardDelete = hardDelete,
            ))
        } else {
            // The error is a ConnectionError wrapping BackendServerUnreachable, which is neither
            // Unauthorized nor InvalidResponse, so the dispatch below passes it to the callback
            // unchanged as a failure.
            val error = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            val result = Result.failure<Unit>(exception = error)
            if (result.isSuccess) {
                callback(result)
            }
            result.exceptionOrNull()?.let { baseError ->
                when {
                    baseError is AuthenticationError.Unauthorized ||
                            (baseError is NetworkServiceError.InvalidResponse && (baseError.httpCode == 401 || baseError.httpCode in 500..599)) -> {
                        // on authentication or server errors, refresh the token before giving up
                        val authenticationDataSource = getInjected<FirebaseAuthenticationDataSource>()
                        // The handler receives baseError along with every value needed to rebuild
                        // the deletion request.
                        authenticationDataSource.refreshToken(
                            true,
                            DeleteUserExerciseRetryTokenHandler(
                                callback = callback,
                                callRef = callRef,
                                error = baseError,
                                repository = repository,
                                token = token,
                                exerciseId = exerciseId,
                                hardDelete = hardDelete,
                            )
                        )
                    }

                    else -> {
                        callback(Result.failure(baseError))
                    }
                }
            }
        }
    }

}
