/*
 * Continues an exercise request after a token refresh. On success it registers the new token as
 * the FirebaseToken singleton and builds a fresh training-history call with that token as a bearer
 * string. It then checks device network and backend availability and hands the call to
 * RetryAvailabilityCallback, storing the call in the shared reference. On failure it logs and
 * reports the error it was constructed with, not the refresh exception.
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

class RetryTokenRefreshCallback(
    private val callback: (Result<Any>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseDto>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            try {
                val newToken = result.getOrThrow()
                // The registered supplier returns the refreshed token on every invocation.
                registerSingleton(FirebaseToken::class, NewTokenSupplier(newToken))
                val call =
                    repository.exerciseServiceDataSource.athleteExercisesForTrainingHistory(
                        BearerToken(
                            newToken
                        ).toString()
                    )
                // With no network, the backend is never queried and the call is never enqueued,
                // but the call is still stored in callRef below.
                when (!NetworkUtils().isNetworkAvailable()) {
                    true -> callback(
                        Result.failure(
                            NetworkServiceError
                                .ConnectionError(ConnectionFailure.NetworkUnavailable)
                        )
                    )

                    false -> {
                        val availabilityRepository =
                            getInjected(AvailabilityRepository::class)
                        availabilityRepository.isAvailable(
                            RetryAvailabilityCallback(
                                callback,
                                call
                            )
                        )
                    }
                }
                // This is set after either network branch, so the holder of the shared reference
                // sees the newest call instead of the earlier one.
                callRef.element = call
            } catch (e: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // isSuccess and exceptionOrNull are mutually exclusive, so only one of the two branches
        // runs per result.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
