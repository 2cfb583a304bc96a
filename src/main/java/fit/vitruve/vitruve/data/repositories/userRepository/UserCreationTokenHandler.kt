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
 * A handler to process the Firebase token and create a new user.
 *
 * This class handles the token refresh from Firebase, registers it as a singleton, and then
 * uses it to create a new user with the provided user data. If the user creation fails, it invokes
 * the callback with an error.
 *
 * @property callback The callback to be invoked with the result of the user creation request.
 * @property callRef Reference to the API call to create a new user.
 * @property error The error to be returned if the token refresh fails.
 * @property repository The repository instance to access user creation methods.
 * @property token The authentication token used in the first user creation request.
 * @property user The data to create a new Vitruve user.
 */
class UserCreationTokenHandler(
    private val callback: (Result<UserDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<UserDto>?>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val user: NewVitruveUserDto
) : ((Result<String>) -> Unit) {

    /**
     * Invoked when the Firebase token is successfully retrieved or when an error occurs.
     *
     * If the token is successfully retrieved, it registers it as a singleton and attempts to create
     * a new user using the repository. If token retrieval fails, it logs the error and invokes the callback
     * with the provided error.
     *
     * @param firebaseToken The result containing the Firebase token or an exception.
     */
    override fun invoke(firebaseToken: Result<String>) {
        if (firebaseToken.isSuccess) {
            try {
                // The refreshed token is registered before the call is built, so later lookups of
                // FirebaseToken return the new value.
                registerSingleton(FirebaseToken::class) {
                    FirebaseToken(firebaseToken.getOrThrow())
                }

                with(repository) {
                    // The bearer header is built from the refreshed Firebase token registered
                    // above.
                    val call = userServiceDataSource.createUser(
                        BearerToken(firebaseToken.getOrThrow()).toString(),
                        user = user
                    )
                    // With no network, NetworkUnavailable is reported and the call is never
                    // enqueued. The call is still stored in callRef below.
                    if (!NetworkUtils().isNetworkAvailable()) {
                        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                    }
                    else {
                        getInjected(AvailabilityRepository::class).isAvailable(
                            UserCreationAvailabilityListener(
                                callback = callback,
                                call = call
                            )
                        )
                    }
                    // callRef receives the call in both branches. This assignment runs after
                    // isAvailable has been invoked.
                    callRef.element = call
                }
            } catch (e: Throwable) {
                // Any exception thrown while registering, building or dispatching is reported as a
                // Failure and also recorded.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // A Result is either success or failure, so this block and the one above never both run.
        // The error passed in at construction is returned, not the token exception.
        if (firebaseToken.exceptionOrNull() != null) {
            Log.e("retrofit","Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
