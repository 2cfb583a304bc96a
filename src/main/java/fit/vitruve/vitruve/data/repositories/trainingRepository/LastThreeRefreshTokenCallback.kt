/*
 * Handles the outcome of a token refresh for the request that fetches the three repetitions with
 * the highest mean propulsive velocity for a user, exercise and lift weight. On success, it
 * registers the new token, rebuilds the call with it and passes the call to the availability
 * check, whose callback sends it. On refresh failure, the caller gets the error that caused the
 * refresh.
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

class LastThreeRefreshTokenCallback(
    private val callback: (result: Result<List<RepetitionDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<RepetitionDto>>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val userId: String,
    private val exerciseUniqueName: String,
    private val liftWeight: BigDecimal
): (Result<String>) -> Unit{
    override fun invoke(result: Result<String>) {
        result.onSuccess{
            try{
                // Registering first means any later lookup of FirebaseToken resolves to the
                // refreshed value.
                registerSingleton(FirebaseToken::class, RegisteredFirebaseTokenProvider(it))

                val call = repository.trainingServiceDataSource.lastThreeHighestMeanPropulsiveVelocityRepetitions(
                    bearerToken = BearerToken(it).toString(),
                    userId = userId,
                    exerciseUniqueName = exerciseUniqueName,
                    liftWeight = liftWeight,
                )
                // With no network, the rebuilt call is never sent, and the caller gets
                // NetworkUnavailable instead of the availability path's BackendServerUnreachable.
                if(NetworkUtils().isNetworkAvailable().not()){
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    getInjected(AvailabilityRepository::class).also {
                        it.isAvailable(
                            LastThreeAvailabilityCallback(
                                callback = callback,
                                call = call
                            )
                        )
                    }
                }
                // The rebuilt call is stored in the shared reference after either branch above,
                // including the no-network one.
                callRef.element = call
            }catch (t:Throwable){
                // Any exception while registering, building or dispatching reaches the caller as
                // NetworkServiceError.Failure and is also recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(t)))
                Firebase.crashlytics.recordException(t)
            }
        }
        result.onFailure{
            error.let{error->
                Log.e("retrofit","Could not refresh token")
                // The refresh's own failure is dropped, and the caller receives the original error
                // held by this instance.
                callback(Result.failure(error))
            }
        }
    }
}
