/*
 * Resumes user creation once a Firebase token request reports back. A successful token is
 * registered as the FirebaseToken provider and used to build a new createUser call with a bearer
 * header. That call is sent only after the device network check and the backend availability check
 * pass, through UserCreateAvailabilityCallback. A failed token result logs and reports the stored
 * error, not the token failure.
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

import kotlin.jvm.internal.Ref

import retrofit2.Call

class UserCreateTokenCallback(
    private val callback: (Result<UserDto>) -> Unit,
    private val call: Ref.ObjectRef<Call<UserDto>>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val user: NewVitruveUserDto
) : ((Result<String>) -> Unit) {

    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            try {
                val firebaseToken = result.getOrThrow()
                registerSingleton(
                    FirebaseToken::class,
                    UserCreateFirebaseTokenProvider(firebaseToken)
                )
                val newCall = repository.userServiceDataSource.createUser(
                    BearerToken(firebaseToken).toString(), user
                )
                // Without a network connection the new call is never enqueued and the caller gets
                // NetworkUnavailable.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected(AvailabilityRepository::class)
                        .isAvailable(UserCreateAvailabilityCallback(callback, newCall))
                }
                // The shared Ref is updated whether or not the call was enqueued, so its holder
                // gets the newest call built here.
                call.element = newCall
            } catch (e: Throwable) {
                // Any throw while building or dispatching the call becomes a Failure result and is
                // recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
