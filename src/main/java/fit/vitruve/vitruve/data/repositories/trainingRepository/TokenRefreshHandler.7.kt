/*
 * Continues a repetitions request after a token refresh attempt. On a new token it registers a
 * provider for it with the injector and builds a fresh call carrying it as a bearer token. That
 * call is sent only after a local network check and a server availability check through
 * AvailabilityCheckHandler. The new call is then stored in the shared reference. A failed refresh
 * reports the error given at construction, and an exception while building or checking reports a
 * generic failure.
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
    private val liftWeight: BigDecimal
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        when {
            result.isSuccess -> {
                // getOrThrow cannot throw here, because isSuccess was checked just above.
                val newToken = result.getOrThrow()
                try {
                    val newTokenProvider = NewTokenProvider(newToken)
                    registerSingleton(FirebaseToken::class, newTokenProvider)
                    val endpointService = this.repository.trainingServiceDataSource
                    val callForExercisesWithRefreshedToken =
                        endpointService.lastThreeHighestMeanPropulsiveVelocityRepetitions(
                            BearerToken(newToken).toString(),
                            userId,
                            exerciseUniqueName,
                            liftWeight
                        )
                    // Without a network the new call is created but never sent, and the callback
                    // gets NetworkUnavailable.
                    if (!NetworkUtils().isNetworkAvailable())
                        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                    else getInjected(AvailabilityRepository::class).isAvailable(
                        AvailabilityCheckHandler(callback, callForExercisesWithRefreshedToken)
                    )
                    // This runs after either branch, so the shared reference holds the newest call
                    // even when it was never enqueued.
                    this.callRef.element = callForExercisesWithRefreshedToken
                } catch (e: Throwable) {
                    // An exception from registering, building the call or starting the checks
                    // reaches the callback as a generic Failure and is also recorded to
                    // Crashlytics.
                    callback(Result.failure(NetworkServiceError.Failure(e)))
                    Firebase.crashlytics.recordException(e)
                }
            }
            result.isFailure -> {
                // The token could not be refreshed, so the original error is reported
                Log.e("retrofit", "Could not refresh token")
                // The callback receives the error passed in at construction, not the failure
                // carried by this refresh result.
                callback(Result.failure(this.error))
            }
        }
    }
}
