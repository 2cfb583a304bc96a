/*
 * Gates a prepared download call on a backend availability check. When invoked with true, it
 * enqueues the call with a DownloadExerciseCallback; otherwise it reports an unreachable-server
 * connection failure.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

class DownloadExerciseAvailabilityListener(private val callback: (result: Result<Unit>) -> Unit, private val thisVitruveEnqueue: Call<Unit>): (Boolean) -> Unit {
  override fun invoke(isAvailable: Boolean) {
    if(isAvailable) {
      thisVitruveEnqueue.enqueue(DownloadExerciseCallback(callback))
    } else
      callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
  }
}
