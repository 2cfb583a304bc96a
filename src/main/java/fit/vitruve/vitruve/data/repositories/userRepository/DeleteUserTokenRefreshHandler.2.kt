/*
 * Handles the outcome of refreshing the auth token for a delete-user request. On success it
 * registers the new token as the FirebaseToken singleton, builds a fresh deleteUser call with it
 * as a bearer token, and retries through the network and backend availability checks. It then
 * stores the new call in callRef. On failure it logs and hands the caller the original error given
 * at construction.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

class DeleteUserTokenRefreshHandler(private val callback: (Result<Any>) -> Unit,
                                    private val callRef: Ref.ObjectRef<Call<Unit>?>,
                                    private val error: Throwable,
                                    private val repository: DefaultUserRepository,
                                    private val token: String)
    : (Result<String>) -> Unit {
    override fun invoke(refreshResult: Result<String>) {
        // refresh successful: register the new token and send the request again
        if(refreshResult.isSuccess) {
            try {
                // getOrThrow cannot throw here, because isSuccess was checked above.
                val newTokenProvider = DeleteUserNewTokenProvider(refreshResult.getOrThrow())
                registerSingleton(FirebaseToken::class, newTokenProvider)
                val newCall = repository.userServiceDataSource.deleteUser(BearerToken(refreshResult.getOrThrow()).toString())

                // The retry is chosen once from the current network state. With no network, the
                // callback fails with NetworkUnavailable. Otherwise the availability repository
                // decides, and DeleteUserTokenRefreshAvailabilityCheck sends newCall.
                val retryCall = if (!NetworkUtils().isNetworkAvailable()) {
                    { callback(Result.failure(
                        NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable))) }
                } else {
                    { getInjected(AvailabilityRepository::class).isAvailable(DeleteUserTokenRefreshAvailabilityCheck(callback, newCall))}
                }

                retryCall()
                callRef.element = newCall
            } catch ( e : Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // failure to refresh: forward the original error
        if (refreshResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
