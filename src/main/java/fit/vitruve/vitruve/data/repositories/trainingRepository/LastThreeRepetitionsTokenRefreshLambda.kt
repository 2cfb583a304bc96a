/*
 * Continues a last-three-repetitions request after an attempt to refresh the auth token. On
 * success it registers the new token for later injection and rebuilds the request with it. After
 * the network and backend availability checks, it hands the request to
 * LastThreeRepetitionsEnqueueLambda. On failure it reports the error it was constructed with. The
 * rebuilt call is written into the shared callRef.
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

import retrofit2.Call

import kotlin.jvm.internal.Ref

class LastThreeRepetitionsTokenRefreshLambda(
    private val callback: (Result<List<RepetitionDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<RepetitionDto>>?>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val userId: String,
    private val exerciseUniqueName: String,
    private val liftWeight: BigDecimal
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>){
        if (result.isSuccess) {
            try {
                // The new token is registered first, so later injections of FirebaseToken return
                // the refreshed value.
                registerSingleton(FirebaseToken::class, NewFirebaseTokenFactory(result.getOrThrow()))

                val call = repository.trainingServiceDataSource.lastThreeHighestMeanPropulsiveVelocityRepetitions(
                    BearerToken(result.getOrThrow()).toString(),
                    userId,
                    exerciseUniqueName,
                    liftWeight
                )

                // Device connectivity is checked before the backend probe, and when offline the
                // rebuilt call is never enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected(AvailabilityRepository::class)
                        .isAvailable(LastThreeRepetitionsEnqueueLambda(callback, call))
                }

                // The call is stored even when it was not enqueued, so callRef refers to the
                // rebuilt call whenever the steps above did not throw.
                callRef.element = call
            } catch (ex: Throwable) {
                // An exception while registering, building or checking becomes a generic Failure
                // and is also recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(ex)))
                Firebase.crashlytics.recordException(ex)
            }
        }

        // This branch and the success branch exclude each other, so only one runs. A failed
        // refresh passes on the stored error rather than the refresh exception.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }

}
