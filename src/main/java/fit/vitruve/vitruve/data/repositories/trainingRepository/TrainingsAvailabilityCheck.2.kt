/*
 * Handles the outcome of a backend availability check for a trainings request. When the backend is
 * reachable, the prepared call is enqueued with a TrainingsCallback that carries every filter of
 * the request. When it is not, a ConnectionError failure is built and sorted: an authentication or
 * server error starts a forced token refresh through TrainingsRefreshTokenCallback, and any other
 * error goes straight to `callback`.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import java.util.Date
import kotlin.jvm.internal.Ref
import retrofit2.Call

/**
 * Receives the outcome of an availability check as a `(Boolean) -> Unit`; every constructor value
 * is passed on unchanged to whichever handler runs next.
 */
class TrainingsAvailabilityCheck(
    private val call: Call<List<TrainingDto>>,
    private val callback: (Result<Any?>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<TrainingDto>>>,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val exerciseUniqueName: String?,
    private val fromDate: Date?,
    private val toDate: Date?,
    private val page: Int?,
    private val limit: Int?,
    private val descendingOrder: Boolean
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (available) {
            // Enqueueing is asynchronous, so the result reaches `callback` later through
            // TrainingsCallback rather than from this method.
            call.enqueue(TrainingsCallback(
                callback = callback,
                callRef = callRef,
                repository = repository,
                token = token,
                exerciseUniqueName = exerciseUniqueName,
                fromDate = fromDate,
                toDate = toDate,
                page = page,
                limit = limit,
                descendingOrder = descendingOrder,
            ))
        } else {
            // This branch builds a fixed failure with no network call, marking the backend as
            // unreachable.
            val result: Result<List<TrainingDto>> =
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable))

            if (result.isSuccess) {
                @Suppress("UNCHECKED_CAST")
                return callback(result as Result<Any?>)
            }

            val error = result.exceptionOrNull()

            if (error != null) {
                // Only three kinds of error trigger a token refresh: Unauthorized, an
                // InvalidResponse with HTTP 401, or an InvalidResponse with a 5xx code such as
                // 503. A 404 InvalidResponse, for example, matches none of these and reaches the
                // else branch.
                when {
                    error is AuthenticationError.Unauthorized ||
                            error is NetworkServiceError.InvalidResponse && error.httpCode == 401 ||
                            error is NetworkServiceError.InvalidResponse && error.httpCode in
                            500..599 -> {
                                // Passing `true` asks the injected authentication source to
                                // refresh the token, and the handler also receives the error that
                                // caused the refresh.
                                getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                                    true,
                                    TrainingsRefreshTokenCallback(
                                        callback = callback,
                                        callRef = callRef,
                                        error = error,
                                        repository = repository,
                                        token = token,
                                        exerciseUniqueName = exerciseUniqueName,
                                        fromDate = fromDate,
                                        toDate = toDate,
                                        page = page,
                                        limit = limit,
                                        descendingOrder = descendingOrder

                                    )
                                )
                        }
                    else -> {
                        // Errors that a refresh cannot help are reported as they are, with no
                        // retry.
                        return callback(Result.failure(error))
                    }
                }
            }
        }
    }
}
