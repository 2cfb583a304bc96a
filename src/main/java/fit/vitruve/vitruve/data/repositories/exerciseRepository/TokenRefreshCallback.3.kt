/*
 * Continues an exercise request after a token refresh, like RetryTokenRefreshCallback, with two
 * differences. The token is registered through a lambda, and a successful backend check goes
 * through AvailabilityCallback, so TrainingHistoryExercisesCallback handles the response instead
 * of ExerciseListCallback. A successful refresh registers the token, builds a call with the new
 * bearer string, then checks network and backend availability. Any throwable in those steps is
 * reported as Failure and recorded; a failed refresh logs and reports the original error.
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

class TokenRefreshCallback(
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
                // The lambda captures newToken, so each lookup produces a FirebaseToken holding
                // the refreshed value.
                registerSingleton(FirebaseToken::class) {
                    FirebaseToken(newToken)
                }
                val call =
                    repository.exerciseServiceDataSource.athleteExercisesForTrainingHistory(
                        BearerToken(
                            newToken
                        ).toString()
                    )
                // When the device is offline the result is NetworkUnavailable and the call is
                // never sent.
                when (!NetworkUtils().isNetworkAvailable()) {
                    true -> callback(
                        Result.failure(
                            NetworkServiceError
                                .ConnectionError(ConnectionFailure.NetworkUnavailable)
                        )
                    )

                    false -> {
                        val availabilityRepository =
                            getInjected(AvailabilityRepository::class) as AvailabilityRepository
                        availabilityRepository.isAvailable(
                            AvailabilityCallback(
                                callback,
                                call
                            )
                        )
                    }
                }
                // The call is stored after dispatch on either branch, which makes it reachable
                // through the shared reference.
                callRef.element = call
            } catch (e: Throwable) {
                // Catches anything thrown while registering, building or dispatching the call and
                // reports it as Failure.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
