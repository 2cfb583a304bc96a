/*
 * Resumes a request for the last three highest mean propulsive velocity repetitions once a token
 * refresh completes. With a new token it registers FirebaseTokenProvider(newToken) for
 * FirebaseToken, builds a fresh call using that token as bearer, then either reports
 * NetworkUnavailable or asks AvailabilityRepository to check the backend. AvailabilityCheckHandler
 * then enqueues the call through RepetitionsCallback or reports BackendServerUnreachable. The new
 * call is written into the shared callRef.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.RepetitionDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import java.math.BigDecimal
import kotlin.jvm.internal.Ref
import retrofit2.Call

/**
 * Represents a handler for the token refresh request.
 *
 */
class TokenRefreshHandler(
    private val callback: (Result<List<RepetitionDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<RepetitionDto>>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val userId: String,
    private val exerciseUniqueName: String,
    private val liftWeight: BigDecimal
) : (Result<String>) -> Unit {

    /**
     * Invoked when the token refresh request is completed.
     *
     * @param result The result of the token refresh request.
     */
    override fun invoke(result: Result<String>) {
        val callback = this.callback
        val callRef = this.callRef

        result.onSuccess { newToken ->
            try {
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))
                // The request takes newToken directly through BearerToken rather than reading the
                // registered singleton back.
                val call = repository.trainingServiceDataSource.lastThreeHighestMeanPropulsiveVelocityRepetitions(
                    BearerToken(newToken).toString(),
                    userId,
                    exerciseUniqueName,
                    liftWeight
                )

                if (!NetworkUtils().isNetworkAvailable()) {
                    val networkError = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(networkError))
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    availabilityRepository.isAvailable(AvailabilityCheckHandler(callback, call))
                }

                // callRef is updated even when the network was unavailable and the call was never
                // enqueued.
                callRef.element = call
            } catch (e: Throwable) {
                // Any exception from registration, building the call, the network check or
                // injection reaches the callback as Failure and is recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        val error = this.error
        // Only one of onSuccess and onFailure runs. The refresh's own exception is dropped, and
        // the callback gets the error supplied at construction instead.
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
