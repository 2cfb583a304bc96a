/*
 * Runs after a token refresh. On success it registers the new token and rebuilds the repetitions
 * request with it. It then enqueues that request through RepetitionsCallback, but only once the
 * device has a network and the backend reports itself available. On failure it reports the error
 * it was created with. Every outcome reaches the callback as a Result, and the rebuilt call is
 * written into callRef whenever building it does not throw.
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

class TokenRefreshHandler(
    private val callback: (Result<List<RepetitionDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<RepetitionDto>>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val userId: String,
    private val exerciseUniqueName: String,
    private val liftWeight: BigDecimal,
) : (Result<String>) -> Unit {
    override fun invoke(tokenRefreshResult: Result<String>) {
        // A Result holds either a value or an exception, so only one of this branch and the
        // exceptionOrNull block below runs per invocation.
        if (tokenRefreshResult.isSuccess) {
            val newToken = tokenRefreshResult.getOrThrow()
            try {
                registerSingleton(FirebaseToken::class, RetriedFirebaseToken(newToken))
                val call = repository.trainingServiceDataSource.lastThreeHighestMeanPropulsiveVelocityRepetitions(
                    BearerToken(newToken).toString(),
                    userId,
                    exerciseUniqueName,
                    liftWeight,
                )

                // With no network the built call is never enqueued, but it is still stored in
                // callRef below.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository: AvailabilityRepository = getInjected(AvailabilityRepository::class)

                    availabilityRepository.isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable,
                                    ),
                                ),
                            )
                            return@isAvailable
                        }
                        call.enqueue(RepetitionsCallback(callback))
                    }
                }
                // This is assigned on the calling thread after isAvailable returns, so a reader of
                // callRef sees the call whether or not it has been enqueued yet.
                callRef.element = call
            } catch (e: Throwable) {
                // A throw while registering the token or building the retry is passed to the
                // callback as Failure(e) and is not propagated.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        tokenRefreshResult.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            // The refresh exception itself is only logged; the callback receives the error passed
            // to the constructor.
            callback(Result.failure(error))
        }
    }
}
