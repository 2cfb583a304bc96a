/*
 * Finishes a token refresh for the muscles request. When the refresh succeeds, it registers the
 * new token, builds a muscles call carrying that token, and then either fails with
 * NetworkUnavailable when offline or asks the AvailabilityRepository whether the backend is up.
 * AvailabilityCheckCallback then enqueues the call with MusclesResponseCallback when the backend
 * is available. A failed refresh is logged and reported with the error given at construction.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseMuscle
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

/**
 * Same flow as MusclesAfterTokenRefresh, but it registers the token through
 * FirebaseTokenProvider and checks availability with AvailabilityCheckCallback.
 */
class TokenRefreshCallback(
    private val callback: (Result<List<ExerciseMuscle>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseMuscle>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) = when {
        result.isSuccess -> {
            val newToken = result.getOrThrow()

            try {
                // Store the refreshed token for later requests
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))

                val call = repository.exerciseServiceDataSource.muscles(BearerToken(newToken).toString())

                val networkUtils = NetworkUtils()
                if (!networkUtils.isNetworkAvailable()) {
                    val error = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(error))
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    availabilityRepository.isAvailable(
                        AvailabilityCheckCallback(
                            callback = callback,
                            call = call
                        )
                    )
                }
                // The call is stored in the shared reference only after the availability check has
                // been started, and it is stored even when the device is offline.
                callRef.element = call
            } catch (error: Throwable) {
                // Failures anywhere in this block are wrapped as NetworkServiceError.Failure for
                // the caller before being recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }

            Unit
        }
        result.exceptionOrNull() != null -> {
            Log.e("retrofit", "Could not refresh token")
            // The refresh exception itself is not passed on; the caller gets the error of the
            // request that needed the refresh.
            callback(Result.failure(error))
        }
        else -> Unit
    }
}
