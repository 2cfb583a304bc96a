/*
 * Handles the outcome of a token refresh for an update-user request. On success it registers the
 * new token as the FirebaseToken singleton and builds a fresh updateUser call with it. That call
 * then passes a network check and a backend availability check before UpdateUserCallback runs it.
 * The new call is stored in callRef for the caller. A failed refresh passes the original error to
 * the callback instead.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.UserDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

class TokenRefreshHandler(
    private val callback: (Result<UserDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<UserDto>?>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val updatedFields: Map<String, Any?>,
): (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()

            // Any exception while registering the token, building the call or starting the checks
            // goes to the callback as a Failure and is recorded in Crashlytics.
            runCatching {
                registerSingleton(FirebaseToken::class, NewFirebaseTokenProvider(newToken))

                val call = repository.userServiceDataSource.updateUser(
                    token = BearerToken(newToken).toString(),
                    updatedFields = updatedFields,
                )

                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(AvailabilityCheck(callback, call))
                }

                // This is assigned after the checks have been started, and only if nothing above
                // threw.
                callRef.element = call
            }.onFailure { exception ->
                callback(Result.failure(NetworkServiceError.Failure(exception)))
                Firebase.crashlytics.recordException(exception)
            }
        }

        // This runs only when the refresh itself failed, and the callback gets the error that
        // triggered the refresh rather than the refresh exception.
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
