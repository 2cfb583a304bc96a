package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import kotlin.Result

import retrofit2.Call

/**
 * Handles enqueueing a network request for editing a custom exercise, based on the availability of
 * the backend server. If the backend server is unavailable, the callback is notified with a
 * connection failure. Otherwise, if the server is available, the network request is enqueued using
 * the provided Retrofit call.
 *
 * @param callback The callback function to be notified with the result of the request.
 * @param call The Retrofit call object representing the network request for editing a custom exercise.
 */
class EnqueueWhenAvailable(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val call: Call<ExerciseDto>,
) : (Boolean) -> Unit {

    /**
     * Invoked when the availability of the backend server is determined. If the server is not available,
     * the callback is notified with a connection failure. Otherwise, if the server is available, the
     * network request is enqueued using the provided Retrofit call.
     *
     * @param isServerAlive `true` if the backend server is available, `false` otherwise.
     */
    override fun invoke(isServerAlive: Boolean) {
        // The callback gets exactly one result either way: either this failure, or whatever
        // EditCustomExerciseCallback produces once the enqueued call completes.
        if (!isServerAlive) {
            // An unreachable backend means the call is never enqueued, so it is not consumed.
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
        } else { call.enqueue(EditCustomExerciseCallback(callback)) } } }
