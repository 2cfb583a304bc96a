/*
 * Decides how a user-migration request continues once backend availability is known. When the
 * backend is available, the prepared call is enqueued with a response callback that also receives
 * the shared call reference, repository, token and uid. When it is unavailable, a
 * connection-failure Result is built and routed by error type. Some errors go through a forced
 * refresh from the injected Firebase authentication data source, which continues in
 * MigrateUserAfterTokenRefresh. The rest go straight to the callback.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import kotlin.jvm.internal.Ref
import retrofit2.Call

class MigrateUserConnectionHandler(
    private val call: Call<Unit>,
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val uid: String
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) {
            val failure = Result.failure<Unit>(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable))
            // The Result is split with onSuccess and exceptionOrNull, so a success value is
            // forwarded and any exception is classified by the when below.
            failure.onSuccess { callback(Result.success(it)) }
            val error = failure.exceptionOrNull()
            if (error != null) {
                // Unauthorized, 401 and 5xx errors retry after a forced token refresh
                when (error) {
                    is AuthenticationError.Unauthorized -> {
                        val authDataSource = getInjected(FirebaseAuthenticationDataSource::class)
                        authDataSource.refreshToken(
                            true,
                            callback = MigrateUserAfterTokenRefresh(
                                callback, callRef, error, repository, token, uid
                            )
                        )
                    }
                    is NetworkServiceError.InvalidResponse -> {
                        // The range 500..599 covers every 5xx code: a 503 starts a token refresh,
                        // while a 404 is passed to the callback unchanged.
                        if (error.httpCode == 401 || error.httpCode in 500..599) {
                            val authDataSource = getInjected(FirebaseAuthenticationDataSource::class)
                            authDataSource.refreshToken(
                                true,
                                callback = MigrateUserAfterTokenRefresh(
                                    callback, callRef, error, repository, token, uid
                                )
                            )
                        } else {
                            callback(Result.failure(error))
                        }
                    }
                    else -> {
                        callback(Result.failure(error))
                    }
                }
            }
            // Returning here keeps the original call from being enqueued when the backend was
            // reported unavailable.
            return
        }
        call.enqueue(UserMigrationCallback(callback, callRef, repository, token, uid))
    }
}
