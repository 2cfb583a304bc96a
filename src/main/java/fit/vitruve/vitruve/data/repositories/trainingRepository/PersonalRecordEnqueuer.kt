/*
 * Serves as the reachability callback given to AvailabilityRepository.isAvailable: if the backend
 * is unreachable it fails the consumer with BackendServerUnreachable and never sends the request,
 * otherwise it enqueues the prepared Retrofit call with a PersonalRecordCallback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.UserPersonalRecordValue
import retrofit2.Call

internal class PersonalRecordEnqueuer(
    private val callback: (Result<Any>) -> Unit,
    private val call: Call<UserPersonalRecordValue>
) : (Boolean) -> Unit {

    override fun invoke(isBackendReachable: Boolean) {
        when {
            !isBackendReachable -> {
                callback.invoke(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.BackendServerUnreachable
                        )
                    )
                )
            }
            else -> {
                // The Result<Any> consumer fits where Result<UserPersonalRecordValue> is expected
                // because function parameters are contravariant.
                call.enqueue(
                    PersonalRecordCallback(
                        callback = callback
                    )
                )
            }
        }
    }
}
