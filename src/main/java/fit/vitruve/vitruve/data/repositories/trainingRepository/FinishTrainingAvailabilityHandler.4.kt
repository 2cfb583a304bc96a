/*
 * Decides how a finish-training request proceeds once backend availability is known. When the
 * backend is reachable, it enqueues the prepared Retrofit call with a response callback that gets
 * the same callback, call reference, repository, token and training id. Otherwise it builds a
 * server-unreachable connection failure. Errors that are an authorization failure or an invalid
 * response with status 401 or 5xx instead start a forced token refresh, and FinishTrainingRetry
 * handles the retry after that refresh.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import kotlin.jvm.internal.Ref

import retrofit2.Call

internal class FinishTrainingAvailabilityHandler(
    private val call: Call<Any?>,
    private val callback: (Result<Any?>) -> Unit,
    private val callRef: Ref.ObjectRef<retrofit2.Call<Any?>>,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String
) : (Boolean) -> Unit {

    override fun invoke(available: Boolean) {
        // The unreachable error is wrapped in a failed Result, and its exception is then checked
        // against the retryable error types.
        if (!available) {
            val serverError = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            val serverErrorResult = Result.failure<Any?>(serverError)
            if (serverErrorResult.isSuccess) { callback(serverErrorResult) }
            val err = serverErrorResult.exceptionOrNull()
            if (err != null) {
                when (err) {
                    is AuthenticationError.Unauthorized, is NetworkServiceError.InvalidResponse -> {
                        val statusCode = (err as? NetworkServiceError.InvalidResponse)?.httpCode
                        // Unauthorized always qualifies, and an invalid response qualifies only
                        // for 401 or 500–599: a 503 starts a refresh, but a 404 falls through and
                        // is reported as it is.
                        if (err is AuthenticationError.Unauthorized || statusCode == 401 || statusCode in 500..599) {
                            // Retry after refreshing token
                            getInjected<FirebaseAuthenticationDataSource>()
                                .refreshToken(
                                    force = true,
                                    callback = FinishTrainingRetry(
                                        callback,
                                        callRef,
                                        err,
                                        repository,
                                        token,
                                        trainingId
                                    )
                                )
                            // The refresh callback takes over reporting, so returning here keeps
                            // the caller's callback from also getting the failure below.
                            return
                        }
                    }
                    else -> {}
                }
                // Non-retryable errors reach the caller exactly once, unchanged.
                callback(Result.failure(err))
            }
        } else {
            // The response callback gets the same context so it can map the reply or retry on its
            // own.
            call.enqueue(FinishTrainingResponseCallback(callback, callRef, repository, token, trainingId))
        }
    }
}
