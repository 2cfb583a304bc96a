/*
 * Runs after a backend availability check before deleting one training. If the backend is
 * reachable, it enqueues the prepared Retrofit call with a DeleteTrainingCallback wrapping the
 * caller's callback. If not, it builds a BackendServerUnreachable connection error and checks
 * whether that error calls for a token refresh. If it does, it hands callRef, repository, token
 * and trainingId to DeleteTrainingRefreshCallback through the Firebase authentication data source;
 * otherwise it reports the error straight to the callback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import kotlin.Result
import kotlin.jvm.internal.Ref

import retrofit2.Call

internal class DeleteTrainingResultHandler(
    private val call: Call<Unit>,
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String,
): (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            val error: Throwable =
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            // Unauthorized errors, 401 and 5xx responses refresh the token and retry
            val needsRefresh = error is AuthenticationError.Unauthorized ||
                    (error is NetworkServiceError.InvalidResponse &&
                            (error.httpCode == 401 || error.httpCode in 500..599))
            if (!needsRefresh)
                return callback(Result.failure(error))
            // The refresh is requested with true, and the triggering error is passed along with
            // the retry state so the refresh callback has the original failure at hand.
            getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                true,
                DeleteTrainingRefreshCallback(callback, callRef, error, repository, token, trainingId)
            )
            // Returning right after starting the refresh keeps the original call from also being
            // enqueued on the same path.
            return
        }
        call.enqueue(
            DeleteTrainingCallback(
                callback = callback
            )
        )
    }
}
