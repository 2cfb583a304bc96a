/*
 * Bridges a backend-availability check to the athlete exercise-history request. An instance is
 * passed where a (Boolean) -> Unit is expected; once told whether the server is reachable, it
 * either reports a connection error or enqueues the prepared Retrofit call.
 * AthleteExercisesForTrainingHistoryCallback handles the enqueued response and receives the same
 * callback, call holder, repository and token. The failure branch sends authorization and server
 * errors through a forced token refresh handled by AthleteHistoryTokenRefreshHandler.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import kotlin.jvm.internal.Ref

import retrofit2.Call

/**
 * callRef is a shared mutable holder for the call. It is passed on unchanged, so every
 * collaborator works against the same holder.
 */
internal class AthleteExercisesHistoryEnqueue(
    private val enqueueCall: Call<List<ExerciseDto>>,
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseDto>>>,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        // No request is sent when the backend is unreachable; the ConnectionError built here is
        // classified by the when below before anything reaches callback.
        if (!isAvailable) {
            val error = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            val result = Result.failure<List<ExerciseDto>>(error)
            result.onSuccess { value ->
                callback(Result.success(value))
            }
            result.onFailure { throwable ->
                when (throwable) {
                    is AuthenticationError.Unauthorized,
                    is NetworkServiceError.InvalidResponse -> {
                        // Unauthorized, HTTP 401 and server errors trigger a token refresh and retry
                        if (throwable is AuthenticationError.Unauthorized ||
                            (throwable is NetworkServiceError.InvalidResponse &&
                                (throwable.httpCode == 401 || throwable.httpCode in 500..599))
                        ) {
                            val service = getInjected(FirebaseAuthenticationDataSource::class)
                            // The refresh handler gets the original error, the call holder and the
                            // token alongside the callback.
                            service.refreshToken(
                                true,
                                AthleteHistoryTokenRefreshHandler(
                                    callback = callback,
                                    callHolder = callRef,
                                    error = throwable,
                                    repository = repository,
                                    token = token
                                )
                            )
                        } else {
                            callback(Result.failure(throwable))
                        }
                    }
                    else -> {
                        callback(Result.failure(throwable))
                    }
                }
            }
            // Returning here keeps the unreachable case from also enqueueing the request.
            return
        }
        enqueueCall.enqueue(
            AthleteExercisesForTrainingHistoryCallback(
                callback = callback,
                callRef = callRef,
                repository = repository,
                token = token
            )
        )
    }
}
