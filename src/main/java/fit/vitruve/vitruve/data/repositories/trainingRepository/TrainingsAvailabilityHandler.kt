/*
 * Gates a list-of-trainings request on a backend availability check. An unavailable backend fails
 * the callback with a BackendServerUnreachable connection error. Otherwise the call is enqueued
 * with a TrainingsResponseCallback, which maps the HTTP outcome into the same callback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingDto

import retrofit2.Call

internal class TrainingsAvailabilityHandler(
    private val callback: (Result<List<TrainingDto>>) -> Unit,
    private val call: Call<List<TrainingDto>>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (isAvailable == false) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                )
            )
        } else {
            call.enqueue(
                TrainingsResponseCallback(
                    callback
                )
            )
        }
    }
}
