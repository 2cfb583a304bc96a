/*
 * Acts as the continuation of an availability check: when the backend is reported unreachable it
 * fails the callback with a connection error, otherwise it enqueues the prepared call with a
 * response handler that reports to the same callback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import retrofit2.Call

internal class EnqueueIfAvailable(
        private val callback: (Result<ExerciseDto>) -> Unit,
        private val call: Call<ExerciseDto>,
    ) : (Boolean) -> Unit {
        override fun invoke(isAvailable: Boolean) {
            if (!isAvailable) {
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                    )
                )
                return
            }
            call.enqueue(ExerciseResponseCallback(callback = callback))
        }
    }
