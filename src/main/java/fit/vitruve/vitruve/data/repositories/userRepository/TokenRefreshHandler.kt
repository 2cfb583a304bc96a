/*
 * Continues a create-user request after a token refresh finishes. On success it registers the new
 * token and builds a fresh createUser call with it as a bearer token. When the device has a
 * network, it asks the availability repository whether the backend is up, and
 * UserAvailabilityHandler sends the call only if it is. The new call is stored in the shared
 * reference so that its holder sees the latest call. If the refresh fails, the caller receives the
 * original error that prompted the refresh, not the refresh failure.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.NewVitruveUserDto
import fit.vitruve.vitruve.data.models.user.UserDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.Result

import kotlin.jvm.internal.Ref

import retrofit2.Call

class TokenRefreshHandler(
    private val callback: (Result<UserDto>) -> Unit,
    private val call: Ref.ObjectRef<Call<UserDto>?>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val user: NewVitruveUserDto
) : (Result<String>) -> Unit{
        override fun invoke(result : Result<String>){
            if (result.isSuccess) {
                // Cannot throw here because the result was just checked to be a success.
                val newToken = result.getOrThrow()
                try {
                    registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))
                    // This only builds the call; nothing is sent until UserAvailabilityHandler
                    // enqueues it.
                    val result = repository.userServiceDataSource.createUser(
                        BearerToken(newToken).toString(),
                        user
                    )
                    // With no network the new call is still stored in the reference but is never
                    // sent.
                    if (!NetworkUtils().isNetworkAvailable()) {
                        callback(
                            Result.failure(
                                NetworkServiceError.ConnectionError(
                                    ConnectionFailure.NetworkUnavailable
                                )
                            )
                        )

                    } else {
                        getInjected(AvailabilityRepository::class).isAvailable(
                            UserAvailabilityHandler(
                                callback,
                                result
                            )
                        )
                    }
                    // Assigned after the availability check has been started, in both branches.
                    call.element = result
                } catch (err: Throwable) {
                    // Any exception while building or dispatching the call is reported as a
                    // generic Failure and recorded to Crashlytics.
                    callback(Result.failure(NetworkServiceError.Failure(err)))
                    Firebase.crashlytics.recordException(err)
                }
            }
            result.onFailure {
                Log.e("retrofit", "Could not refresh token")
                callback(Result.failure(error))
            }
        }
}
