/*
 * Continues user creation after a token refresh attempt. On success it stores the new token for
 * later injection and builds the create-user request with that token as a bearer header. It then
 * checks device network and backend availability, and IsAvailableCallback sends the request. On
 * refresh failure it hands the caller the error given at construction. The built call is also
 * written into callRef so code holding that reference can reach it.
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

/**
 * error is what the caller receives when the refresh result is a failure.
 */
internal class CreateUserTokenCallback(
    private val callback: (Result<UserDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<UserDto>>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val user: NewVitruveUserDto
) : (Result<String>) -> Unit {
    override operator fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            runCatching {
                result.getOrThrow().also {
                    registerSingleton(FirebaseToken::class, FirebaseTokenProvider(it))
                    // The call is only built here; it is not executed until IsAvailableCallback
                    // enqueues it.
                    val call = repository.userServiceDataSource.createUser(
                        BearerToken(it).toString(),
                        user = user
                    )
                    if (!NetworkUtils().isNetworkAvailable()) {
                        callback(Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        ))
                    } else {
                        getInjected(AvailabilityRepository::class).isAvailable(
                            callback = IsAvailableCallback(callback, call)
                        )
                    }
                    callRef.element = call
                }
            }.onFailure {
                // Any exception thrown while registering the token or building the call ends up
                // here, wrapped in Failure.
                callback(Result.failure(NetworkServiceError.Failure(it)))
                Firebase.crashlytics.recordException(it)
            }
        }
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
