/*
 * Continues a muscles request once backend availability is known. When the backend is up, the
 * prepared Retrofit call is enqueued with a MusclesEnqueueCallback that carries the same callback,
 * call holder, repository and token. When it is down, a connection failure is built and routed by
 * error type. Authorization-type errors go to the Firebase authentication data source for a forced
 * token refresh, with MusclesTokenRefreshCallback given the error and token. Other errors go
 * straight to the callback as failures.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.exercise.ExerciseMuscle
import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import kotlin.jvm.internal.Ref

import retrofit2.Call

internal class MusclesAvailabilityLambda(
    private val call: Call<List<ExerciseMuscle>>,
    private val callback: (Result<List<ExerciseMuscle>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseMuscle>>>,
    private val repository: DefaultExerciseRepository,
    private val token: String,
): (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            // Built as a failure that holds BackendServerUnreachable, so the onFailure block below
            // is what dispatches it.
            val connection = Result.failure<List<ExerciseMuscle>>(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable))
            if (connection.isSuccess) callback(connection)
            connection.onFailure { error ->
                // Unauthorized, 401 and 5xx responses trigger a forced token refresh before retrying
                when (error) {
                    is AuthenticationError.Unauthorized -> {
                        val authenticationDataSource = getInjected(FirebaseAuthenticationDataSource::class)
                        // Passing true forces a refresh. MusclesTokenRefreshCallback receives the
                        // original error and token to retry or report.
                        authenticationDataSource.refreshToken(true, MusclesTokenRefreshCallback(callback, callRef, error, repository, token))
                    }
                    is NetworkServiceError.InvalidResponse -> {
                        // For example, httpCode 503 is in 500..599 and leads to a forced refresh,
                        // while 404 fails both tests and is reported unchanged.
                        if (error.httpCode == 401 || error.httpCode in 500..599) {
                            val authenticationDataSource = getInjected(FirebaseAuthenticationDataSource::class)
                            authenticationDataSource.refreshToken(true, MusclesTokenRefreshCallback(callback, callRef, error, repository, token))
                        } else {
                            callback(Result.failure(error))
                        }
                    }
                    else -> callback(Result.failure(error))
                }
            }
        } else {
            // The same callback and call holder travel with the request, so its outcome reaches
            // the original caller.
            call.enqueue(MusclesEnqueueCallback(
                callback = callback,
                callRef = callRef,
                repository = repository,
                token = token
            ))
        }
    }
}
