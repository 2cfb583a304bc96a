/*
 * Handles the result of a backend availability check for fetching a device by uuid. If the backend
 * is unreachable, it fails the callback at once. If it is available, it enqueues the prepared call
 * and hands the callback, shared call reference, repository, token and uuid on to
 * GetDeviceByUuidEnqueue.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import kotlin.jvm.internal.Ref
import retrofit2.Call

internal class GetDeviceByUuidRefreshCallback(
    private val call: Call<Any>,
    private val callback: (Result<Any>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Any>>,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val uuid: String,
): (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        } else {
            call.enqueue(
                GetDeviceByUuidEnqueue(callback, callRef, repository, token, uuid)
            )
        }
    }
}
