/*
 * Handles the outcome of a token refresh for the muscles request. On success it registers the new
 * token as the FirebaseToken singleton and builds a new muscles call authorised with that token.
 * It then fails at once if the device is offline, or passes the call to the AvailabilityRepository
 * through MusclesAvailabilityHandler. On refresh failure it reports the error given at
 * construction, not the refresh error.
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

class MusclesAfterTokenRefresh(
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
                registerSingleton(FirebaseToken::class) {
                    FirebaseToken(
                        newToken
                    )
                }

                // The call is only created here and this class never sends it itself; the bearer
                // header uses the refreshed token, not the old one.
                val call = repository.exerciseServiceDataSource.muscles(BearerToken(newToken).toString())

                val networkUtils = NetworkUtils()
                if (!networkUtils.isNetworkAvailable()) {
                    val error = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(error))
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    availabilityRepository.isAvailable(
                        MusclesAvailabilityHandler(
                            callback = callback,
                            call = call
                        )
                    )
                }
                // The new call goes into the shared reference even when the network is down, so
                // whoever holds callRef can reach the latest call object.
                callRef.element = call
            } catch (error: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }

            Unit
        }
        result.exceptionOrNull() != null -> {
            Log.e("retrofit", "Could not refresh token")
            // The caller receives the error passed in at construction, so it sees the failure that
            // led to the refresh rather than the refresh failure.
            callback(Result.failure(error))
        }
        else -> Unit
    }
}
