/*
 * Decides what happens to an add-repetitions request once the server-reachability check answers.
 * When the server is reachable, the prepared call is enqueued with AddRepetitionsCallback, which
 * gets the caller's callback, the shared call reference and the data needed for a retry. When it
 * is not reachable, a BackendServerUnreachable failure is built and checked against the
 * token-refresh rule. A matching failure starts a token refresh that ends in
 * AddRepetitionsAfterTokenRefresh; any other failure goes straight to the callback.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.RepetitionsCountEntity
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import okhttp3.ResponseBody

import retrofit2.Call

import kotlin.jvm.internal.Ref

class AddRepetitionsRequestAvailabilityHandler(
    private val call: Call<ResponseBody>,
    private val callback: (Result<Any?>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ResponseBody>>,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderId: String,
    private val repetitionsCountEntity: RepetitionsCountEntity,
) : (Boolean) -> Unit {
    override fun invoke(isServerReachable: Boolean) {
        if (!isServerReachable) {
            val error = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            val result = Result.failure<Any?>(error)
            result.onSuccess { value ->
                callback(Result.success(value))
            }
            result.onFailure { failure ->
                // unauthorized, 401 and server errors try again with a refreshed token
                val mustRefreshToken = failure is AuthenticationError.Unauthorized ||
                    (failure is NetworkServiceError.InvalidResponse &&
                        (failure.httpCode == 401 || failure.httpCode in 500..599))
                // Any failure outside the refresh rule reaches the caller unchanged, and no
                // refresh is attempted.
                if (!mustRefreshToken) {
                    callback(Result.failure(failure))
                    return
                }
                // The refresh continuation gets the failure that triggered it plus the token,
                // encoder id and entity, so it can rebuild the request.
                getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                    true,
                    AddRepetitionsAfterTokenRefresh(
                        callback,
                        callRef,
                        failure,
                        repository,
                        token,
                        encoderId,
                        repetitionsCountEntity,
                    ),
                )
            }
            // Returning here keeps the original call from being enqueued when the server is
            // unreachable.
            return
        }
        // Only a reachable server gets the real request; its response is mapped by
        // AddRepetitionsCallback.
        call.enqueue(
            AddRepetitionsCallback(
                callback,
                callRef,
                repository,
                token,
                encoderId,
                repetitionsCountEntity,
            ),
        )
    }
}
