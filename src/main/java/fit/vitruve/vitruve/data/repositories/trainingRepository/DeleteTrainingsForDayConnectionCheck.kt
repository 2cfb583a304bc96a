/*
 * Gates a bulk day delete on a backend availability check. When the backend is unreachable, the
 * callback fails with BackendServerUnreachable and nothing is sent. Otherwise the call is enqueued
 * with DeleteTrainingsForDayResponseCallback, which reports to the same callback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import kotlin.Result

import retrofit2.Call

internal class DeleteTrainingsForDayConnectionCheck(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>,
): (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable)
            return callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                )
            )
        call.enqueue(DeleteTrainingsForDayResponseCallback(callback))
    }
}
