/*
 * Handles the result of a forced token refresh and retries the repetitions request with the new
 * token. On success it registers the fresh token as the FirebaseToken provider and builds a new
 * lastThreeHighestMeanPropulsiveVelocityRepetitions call. It then checks device network and
 * backend availability in turn and enqueues the call through EnqueueRepetitionsOnAvailability. The
 * new call is also stored in the shared Ref. If the refresh failed, the callback receives
 * originalError rather than the refresh error.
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

class TokenRefreshAndFetchHandler(private val callback: (Result<List<RepetitionDto>>) -> Unit,
                                  private val call: Ref.ObjectRef<Call<List<RepetitionDto>>>,
                                  private val originalError: Throwable,
                                  private val repository: DefaultTrainingRepository,
                                  private val token: String,
                                  private val userId: String,
                                  private val exerciseUniqueName: String,
                                  private val liftWeight: BigDecimal,
): (Result<String>) -> Unit{

    override fun invoke(forceRefreshResult: Result<String>) {
        if (forceRefreshResult.isSuccess) {
            val newToken = forceRefreshResult.getOrThrow()
            try {
                // Registers a provider under FirebaseToken::class that returns the new token, and
                // this stays in place even if the retry below fails.
                registerSingleton(FirebaseToken::class, NewFirebaseTokenProvider(newToken))
                val newCall = repository.trainingServiceDataSource.lastThreeHighestMeanPropulsiveVelocityRepetitions(
                    BearerToken(newToken).toString(), userId, exerciseUniqueName, liftWeight
                )

                // With no device network the new call is built but never enqueued, and the
                // callback fails with NetworkUnavailable.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                }
                else {
                    val availabilityRepository: AvailabilityRepository = getInjected(AvailabilityRepository::class)
                    availabilityRepository.isAvailable(EnqueueRepetitionsOnAvailability(callback, newCall))
                }

                // Runs after both branches, so the Ref points to the new call even when it was not
                // enqueued. An exception earlier in the block leaves the previous call in the Ref.
                call.element = newCall
            } catch (e: Throwable) {
                // Any exception from registering, building the call or the availability checks is
                // reported as a generic Failure and then recorded.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        } else {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(originalError))
        }
    }
}
