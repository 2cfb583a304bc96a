/*
 * Acts on the backend availability answer for a prepared repetitions call. If the backend is
 * unreachable, it fails with BackendServerUnreachable and stops. Otherwise it enqueues the call,
 * and LastThreeRepsTokenRefreshResponseCallback delivers the final result to the same callback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.RepetitionDto

import retrofit2.Call

internal class LastThreeRepsTokenRefreshAgainAvailability(
	private val callback: (Result<List<RepetitionDto>>) -> Unit,
	private val call: Call<List<RepetitionDto>>
) : (Boolean) -> Unit {
	override fun invoke(isAvailable: Boolean) {
		if (!isAvailable) {
			callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
			return
		}
		
		call.enqueue(LastThreeRepsTokenRefreshResponseCallback(callback = callback))
	}
}
