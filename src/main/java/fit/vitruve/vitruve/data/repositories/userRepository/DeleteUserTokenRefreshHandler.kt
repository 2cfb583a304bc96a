/*
 * Resumes a delete-user request after a token refresh. On success it registers the refreshed
 * FirebaseToken and builds a retry with a bearer header from the new token. It then reports an
 * offline failure or passes the retry to DeleteUserFallbackConnectionCheck through
 * AvailabilityRepository. If the refresh fails, the error from the first attempt goes to the
 * callback.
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

/**
 * Handles the token request after delete user fail and refresh token.
 *
 * If the ID token is valid, run a new online request.
 */
internal class DeleteUserTokenRefreshHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()

            try {
                // Registered before the retry is built, so the refreshed token stays registered
                // even if building or dispatching the retry throws.
                registerSingleton<FirebaseToken> { FirebaseToken(newToken) }
                // The bearer header of the retry is built from the refreshed token.
                val retry = repository.userServiceDataSource.deleteUser(BearerToken(newToken).toString())

                // The device check comes first; when offline, availability is never queried and
                // the retry goes nowhere.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable))
                    )
                } else {
                    getInjected<AvailabilityRepository>().isAvailable(
                        DeleteUserFallbackConnectionCheck(
                            callback,
                            retry
                        )
                    )
                }
                // Updated whether or not the retry was sent, so the shared reference holds the
                // newest call.
                call.element = retry
            } catch (exception: Throwable) {
                // Any exception in the block becomes a Failure; if it came before the reference
                // update, the reference keeps the earlier call.
                callback(
                    Result.failure(
                        NetworkServiceError.Failure(exception)
                    )
                )
                Firebase.crashlytics.recordException(exception)
            }
        }

        // A Result is either success or failure, so only one branch runs; the refresh exception
        // itself is not passed on.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
