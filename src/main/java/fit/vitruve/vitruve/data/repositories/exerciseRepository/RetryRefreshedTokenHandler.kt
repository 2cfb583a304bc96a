/*
 * Handles the outcome of a token refresh for a retried exercises request. On success it registers
 * a supplier for the new token and creates the training-history call with a bearer header. It then
 * checks the network, asks AvailabilityRepository with RetryAvailabilityEnqueueCallback, and keeps
 * the call in callRef. If the refresh failed, it logs and reports the error it was constructed
 * with.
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

class RetryRefreshedTokenHandler(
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
                    // Done before the call is created, so the new supplier stays registered even
                    // when the network turns out to be unavailable.
                    registerSingleton(FirebaseToken::class, FirebaseTokenSupplier(newToken))
                    val call = repository.exerciseServiceDataSource.athleteExercisesForTrainingHistory(
                            BearerToken(newToken).toString()
                    )
                    val networkUtils = NetworkUtils()
                    if (!networkUtils.isNetworkAvailable()) {
                        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                    } else {
                        getInjected<AvailabilityRepository>().isAvailable(
                            RetryAvailabilityEnqueueCallback(callback, call)
                        )
                    }

                    // Set whether or not the network was available, after the asynchronous
                    // availability check is started. It is not reached if an earlier step throws.
                    callRef.element = call
                } catch (e: Throwable) {
                    // Failures thrown by the steps above are reported as a generic Failure and
                    // also recorded.
                    callback(Result.failure(NetworkServiceError.Failure(e)))
                    Firebase.crashlytics.recordException(e)
                }
            }

            // Success and failure exclude each other, so this branch and the one above never both
            // run.
            if (result.exceptionOrNull() != null) {
                Log.e("retrofit", "Could not refresh token")
                callback(Result.failure(error))
            }
        }
    }
