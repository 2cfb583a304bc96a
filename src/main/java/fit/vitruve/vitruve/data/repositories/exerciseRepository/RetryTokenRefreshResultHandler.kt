/*
 * Continues an exercise fetch after a token refresh. On success it registers the new token for
 * injection, builds a fresh request using that token as a bearer header, and checks the device
 * network and then backend availability. It then hands the call to RetryNetworkCheckHandler, so
 * RetryExerciseListCallback parses the response. On failure it reports the error given at
 * construction.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

class RetryTokenRefreshResultHandler(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseDto>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        val callback = this.callback
        val callRef = this.callRef
        result.onSuccess { newToken ->
            try {
                // inject the new firebase token
                registerSingleton(FirebaseToken::class) { FirebaseToken(newToken) }
                // save the call to a retryCall ref
                val retryCall =
                    this.repository.exerciseServiceDataSource.athleteExercisesForTraining(BearerToken(newToken).toString())
                // With no device network, the fetch fails with NetworkUnavailable and the backend
                // is never queried.
                if (!NetworkUtils().isNetworkAvailable()) {
                    val networkError = NetworkServiceError
                        .ConnectionError(
                            ConnectionFailure.NetworkUnavailable
                        )
                    callback(Result.failure(networkError))
                } else {
                    // check backend connection at first
                    getInjected(AvailabilityRepository::class).isAvailable(
                        RetryNetworkCheckHandler(
                            callback,
                            retryCall
                        )
                    )
                }
                // This runs after either branch, so the shared ref points at the new call even
                // when that call was never enqueued.
                callRef.element = retryCall
            } catch (exception: Throwable) {
                // Anything thrown while registering, building or checking becomes a Failure and is
                // recorded; the ref then keeps its previous call.
                callback(Result.failure(NetworkServiceError.Failure(exception)))
                Firebase.crashlytics.recordException(exception)
            }
        }
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The refresh's own failure cause is dropped; the caller sees the error that triggered
            // the refresh.
            callback(Result.failure(this.error))
        }
    }
}
