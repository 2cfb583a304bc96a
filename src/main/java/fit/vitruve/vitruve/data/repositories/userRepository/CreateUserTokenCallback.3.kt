/*
 * Continues a create-user request after a token refresh. With a new token it registers a provider
 * for that token as the FirebaseToken singleton and builds a fresh create-user call with it as a
 * bearer header. The call then goes through the network check and the availability check, which is
 * handled by CreateUserAvailabilityCallback. If the refresh failed, the caller gets the error that
 * triggered the refresh, not the refresh failure.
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

internal class CreateUserTokenCallback(
    private val callback: (result: Result<UserDto>) -> Unit,
    private val ref: Ref.ObjectRef<Call<UserDto>?>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val user: NewVitruveUserDto
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()

            // Any exception inside this block, such as while registering the token or building the
            // call, is reported as a Failure and recorded to Crashlytics.
            runCatching {
                registerSingleton(
                    FirebaseToken::class,
                    CreateUserTokenProvider(newToken)
                )

                val call = repository.userServiceDataSource
                    .createUser(
                        authorizationToken = BearerToken(newToken).toString(),
                        user = user
                    )

                // Without a network connection the call is built but never enqueued, yet it is
                // still stored in ref below.
                if (!NetworkUtils().isNetworkAvailable()) {
                    val error = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(error))
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    availabilityRepository.isAvailable(
                        callback = CreateUserAvailabilityCallback(
                            callback = callback,
                            call = call
                        )
                    )
                }

                // ref receives the new call after the availability check has started, so the
                // shared reference points at the request made with the refreshed token.
                ref.element = call
            }.onFailure {
                callback(Result.failure(NetworkServiceError.Failure(it)))
                Firebase.crashlytics.recordException(it)
            }
        }

        // isSuccess and a non-null exception exclude each other, so exactly one of the two
        // branches runs.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
