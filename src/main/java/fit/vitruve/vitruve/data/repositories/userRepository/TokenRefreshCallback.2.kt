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
 * Handles the result of a token refresh and retries the user creation request.
 *
 * @property callback A function to be invoked with the result of the operation, whether successful
 * or failed.
 * @property call A reference to a Call object with the user creation request.
 * @property error The error passed on to the callback if the token refresh fails.
 * @property repository The DefaultUserRepository object making the user creation request.
 * @property token The token used for the first user creation request.
 * @property userToCreate The NewVitruveUserDto object to be created.
 */
internal class TokenRefreshCallback(
    private val callback: (Result<UserDto>) -> Unit,
    private val call: Ref.ObjectRef<Call<UserDto>?>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val userToCreate: NewVitruveUserDto
) : (Result<String>) -> Unit {

    /**
     * Handles the result of token refresh operation.
     *
     * If the operation was successful, it retrieves the refreshed token, registers a new 
     * FirebaseToken singleton provider, makes a new user creation request, and checks the 
     * availability of the Vitruve Backend API Server. If it failed, the original error is passed
     * to the callback.
     *
     * @param result A Result object containing either the refreshed token or an error that occurred
     * during the refresh operation.
     */
    override fun invoke(result: Result<String>) {
        // Result is either success or failure, so exactly one of the two blocks in this method
        // runs.
        if (result.isSuccess) {
            val freshToken = result.getOrThrow()
            try {
                // Later lookups of FirebaseToken receive the refreshed value from this provider.
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(freshToken))

                val bearerToken = BearerToken(freshToken)
                // A new Call is built because the original one has already been executed and
                // cannot be sent again.
                val retriedUserCreationCall: Call<UserDto> =
                    repository.userServiceDataSource.createUser(bearerToken.toString(), userToCreate)

                val networkUtils = NetworkUtils()
                // With no network, the availability check is skipped and NetworkUnavailable is
                // reported.
                if (!networkUtils.isNetworkAvailable()) {
                    callback.invoke(Result.failure(NetworkServiceError.ConnectionError(
                        ConnectionFailure.NetworkUnavailable
                    )))
                } else {
                    val availabilityRepository = getInjected(
                        AvailabilityRepository::class
                    )
                    availabilityRepository.isAvailable(
                        AvailabilityCheckCallback(callback, retriedUserCreationCall)
                    )
                }
                // The caller's reference points to the retried call even when it was not sent. An
                // exception thrown earlier leaves the reference unchanged.
                call.element = retriedUserCreationCall
            } catch (throwable: Throwable) {
                // Any exception while preparing the retry is reported as Failure and recorded to
                // Crashlytics.
                callback.invoke(Result.failure(NetworkServiceError.Failure(throwable)))
                Firebase.crashlytics.recordException(throwable)
            }
        }

        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            // The original error that triggered the refresh is passed on, not the refresh failure
            // itself.
            callback.invoke(Result.failure(error))
        }
    }
}
