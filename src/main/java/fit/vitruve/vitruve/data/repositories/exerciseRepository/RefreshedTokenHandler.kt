/*
 * Resumes an exercises request after a token refresh finishes. On success it registers a supplier
 * for the new token and builds the training-history call with a bearer header. It then checks the
 * local network, then backend availability, and stores the call in callRef. On failure it logs and
 * reports the original error instead.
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

class RefreshedTokenHandler(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseDto>>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : (Result<String>) -> Unit {
        override fun invoke(result: Result<String>) {
            if (result.isSuccess) {
                val newToken = result.getOrThrow()

                try {
                    // Registration happens first, so the supplier is in place even when the
                    // network check below fails.
                    registerSingleton(FirebaseToken::class, FirebaseTokenSupplier(newToken))
                    val call = repository.exerciseServiceDataSource.athleteExercisesForTrainingHistory(
                            BearerToken(newToken).toString()
                    )
                    val networkUtils = NetworkUtils()
                    if (!networkUtils.isNetworkAvailable()) {
                        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                    } else {
                        getInjected<AvailabilityRepository>().isAvailable(
                            AvailabilityEnqueueCallback(callback, call)
                        )
                    }

                    // Runs after the availability check starts and also when the network is down,
                    // so callRef holds the new call in both cases. It is skipped only when a step
                    // above throws.
                    callRef.element = call
                } catch (e: Throwable) {
                    // A throw from registration, call building or the synchronous checks is
                    // reported as a generic Failure.
                    callback(Result.failure(NetworkServiceError.Failure(e)))
                    Firebase.crashlytics.recordException(e)
                }
            }

            // A Result is either success or failure, so exactly one of the two branches runs for
            // each invocation.
            if (result.exceptionOrNull() != null) {
                Log.e("retrofit", "Could not refresh token")
                callback(Result.failure(error))
            }
        }
    }
