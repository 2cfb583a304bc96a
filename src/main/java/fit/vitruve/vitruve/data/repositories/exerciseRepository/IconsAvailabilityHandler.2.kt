/*
 * Acts as the reachability callback for an icons request: given whether the backend can be
 * reached, it either reports a connection error through the caller's callback or sends the
 * prepared Retrofit call. Because it is a function taking a Boolean, it can be passed wherever a
 * reachability callback is expected. The callback, shared call reference, repository, token and
 * paging values are not used here, only handed on to the objects that finish the request.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import kotlin.jvm.internal.Ref

import retrofit2.Call

class IconsAvailabilityHandler<T>(
    private val call: Call<T>,
    private val callback: (Result<T>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<T>?>,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val page: Int,
    private val limit: Int
) : (Boolean) -> Unit {

    override fun invoke(isReachable: Boolean) {
        if (!isReachable) {
            val error: Throwable = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            // Authentication failures and 401/5xx responses are retried after refreshing the token
            val shouldRefreshToken = when (error) {
                is AuthenticationError.Unauthorized -> true
                is NetworkServiceError.InvalidResponse -> error.httpCode == 401 || error.httpCode in 500..599
                else -> false
            }
            if (shouldRefreshToken) {
                getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                    true,
                    RetryAfterTokenRefresh(callback, callRef, error, repository, token, page, limit)
                )
            } else {
                callback(Result.failure(error))
            }
            // Returning here keeps the unreachable path from also sending the call.
            return
        }

        // When reachable, the original call is sent and its response is handled by
        // IconsResponseCallback, which receives the same callback, call reference, repository,
        // token, page and limit.
        call.enqueue(IconsResponseCallback(callback, callRef, repository, token, page, limit))
    }
}
