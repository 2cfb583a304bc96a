/*
 * Turns a backend reachability answer into either a queued request for exercise tags or an
 * immediate failure for the caller. When the server is reachable, the Retrofit call is queued with
 * a response handler that also gets the shared call reference, the repository and the token. When
 * it is not, a connection error is built and routed through the same error triage a response would
 * get. Those errors either start a token refresh or go straight to the caller.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.exercise.ExerciseTag
import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import kotlin.jvm.internal.Ref

import retrofit2.Call

internal class TagsNetworkCheck(
    private val call: Call<ExerciseTag>,
    private val callback: (Result<ExerciseTag>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseTag>>,
    // Keep dependencies needed by TagsTokenRefreshCallback
    private val repository: DefaultExerciseRepository,
    private val token: String
) : (Boolean) -> Unit {
    override fun invoke(isNetworkAvailable: Boolean) {
        // Check if the backend server is reachable
        if (isNetworkAvailable) {
            // The handler gets callRef, repository and token so that a later retry can swap in a
            // new call.
            val callbackFunc = DefaultExerciseRepositoryTagsCallback(callback, callRef, repository, token)
            call.enqueue(callbackFunc)
        } else {
            // The result here is always a failure, so the isSuccess branch below never fires. Its
            // only effect is to run the error through the triage that follows.
            Result.failure<ExerciseTag>(
                exception = NetworkServiceError.ConnectionError(
                    ConnectionFailure.BackendServerUnreachable
                )
            ).let {
                if (it.isSuccess) callback(it)
                it.exceptionOrNull()?.let { error ->
                    if (error is NetworkServiceError.InvalidResponse && error.httpCode == 401 || error is AuthenticationError.Unauthorized || error is NetworkServiceError.InvalidResponse && error.httpCode in 500..599) {
                        val refreshCallback = TagsTokenRefreshCallback(
                            callback = callback,
                            callRef = callRef,
                            repository = repository,
                            token = token,
                            error = error
                        )
                        // The refresh callback keeps the original error, so the caller still gets
                        // a result if the refresh fails.
                        getInjected<FirebaseAuthenticationDataSource>().refreshToken(
                            true,
                            refreshCallback
                        )
                    } else {
                        // Any other error is passed to the caller unchanged, as a failure.
                        callback(Result.failure(error))
                    }
                }
            }
        }
    }
}
