/*
 * Handles the result of a backend reachability check for an exercise download. When the check
 * passes, it enqueues the given Retrofit call with ExerciseDownloadResponseCallback. That handler
 * receives the callback, the call holder, the repository, the token, the user id and the template
 * id. When the check fails, it builds a BackendServerUnreachable connection failure and sends it
 * through error handling. That handling refreshes the Firebase token for Unauthorized errors and
 * for InvalidResponse errors with a 401 or 5xx code, and hands any other error straight to the
 * callback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import kotlin.jvm.internal.Ref
import retrofit2.Call

/**
 * Enqueues the exercise download API call once the backend server is reachable.
 * Otherwise reports the failure, refreshing the Firebase token first for authorization and server errors.
 */
class ExerciseDownloadAuthCheck(
    private val call: Call<Unit>,
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val userId: String,
    private val templateFirebaseId: String
) : (Boolean) -> Unit {
    override fun invoke(connectionValid: Boolean) {
        // An unreachable backend is reported as a ConnectionError failure, and the download
        // request is not enqueued on this path.
        if (!connectionValid) {
            val result = Result.failure<Unit>(
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            )

            if (result.isSuccess) {
                callback(result)
            }

            // Chooses the next step by error type: Unauthorized always leads to a token refresh,
            // InvalidResponse leads to one only for some status codes, and any other error goes
            // straight to the callback.
            result.exceptionOrNull()?.let { error ->
                when (error) {
                    is AuthenticationError.Unauthorized -> {
                        getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                            true,
                            DownloadExerciseTokenRefresh(
                                callback,
                                callRef,
                                error,
                                repository,
                                token,
                                userId,
                                templateFirebaseId
                            )
                        )
                    }

                    is NetworkServiceError.InvalidResponse -> {
                        // Example: an httpCode of 401 or 503 starts a token refresh and passes the
                        // error and identifiers to DownloadExerciseTokenRefresh, while 404 fails
                        // at once with the same error.
                        if (error.httpCode == 401 || error.httpCode in 500..599) {
                            getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                                true,
                                DownloadExerciseTokenRefresh(
                                    callback,
                                    callRef,
                                    error,
                                    repository,
                                    token,
                                    userId,
                                    templateFirebaseId
                                )
                            )
                        } else {
                            callback(Result.failure(error))
                        }
                    }

                    else -> {
                        // A ConnectionError, such as the BackendServerUnreachable failure built
                        // above, ends here unchanged.
                        callback(Result.failure(error))
                    }
                }
            }
            return
        }

        // The call is only enqueued after a positive reachability result, so an unreachable
        // backend never produces an HTTP request from this handler.
        call.enqueue(
            ExerciseDownloadResponseCallback(
                callback,
                callRef,
                repository,
                token,
                userId,
                templateFirebaseId
            )
        )
    }
}
