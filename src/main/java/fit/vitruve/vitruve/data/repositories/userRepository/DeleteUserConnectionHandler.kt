/*
 * Decides what happens to a delete-user request once backend reachability is known. If the server
 * can be reached, the prepared Retrofit call is enqueued with a DeleteUserCallback. Otherwise a
 * BackendServerUnreachable connection error is built and sent through the same error routing used
 * for responses. That routing either hands the error to the callback or asks
 * FirebaseAuthenticationDataSource for a forced token refresh with a DeleteUserTokenRefresh
 * continuation. The callback, shared call reference, repository and token reach whichever
 * continuation is chosen unchanged.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import kotlin.jvm.internal.Ref
import retrofit2.Call

/**
 * Serves as the (Boolean) -> Unit listener for a reachability check, so invoke runs once for each
 * check result.
 */
class DeleteUserConnectionHandler(
    private val call: Call<Unit>,
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val repository: DefaultUserRepository,
    private val token: String
) : (Boolean) -> Unit {
    override fun invoke(canConnect: Boolean) {
        if (!canConnect) {
            val reason = NetworkServiceError.ConnectionError(
                ConnectionFailure.BackendServerUnreachable
            )
            val result: Result<Unit> = Result.failure(reason)
            if (result.isSuccess) {
                this.callback(result)
            }
            val throwable = result.exceptionOrNull()
            if (throwable != null) {
                // Only unauthorized and 401/5xx responses trigger a token refresh
                if (!(throwable is AuthenticationError.Unauthorized || (throwable is NetworkServiceError.InvalidResponse && (
                        throwable.httpCode == 401 ||
                            throwable.httpCode >= 500 && throwable.httpCode < 600)))) {
                    // Any other error, such as the ConnectionError built above, ends the request
                    // here with that same error.
                    this.callback(Result.failure(throwable))
                    return
                }
                // The refresh is forced (true), and the throwable that led to it travels with the
                // continuation together with the shared call reference.
                getInjected<FirebaseAuthenticationDataSource>().refreshToken(
                    true,
                    DeleteUserTokenRefresh(
                        callback = this.callback,
                        callRef = this.callRef,
                        error = throwable,
                        repository = this.repository,
                        token = this.token
                    )
                )
            }
            return
        }
        // When the server is reachable, the call is sent asynchronously and its response goes to
        // DeleteUserCallback with the same callback, reference and token.
        this.call.enqueue(DeleteUserCallback(callback, callRef, repository, token))
    }
}
