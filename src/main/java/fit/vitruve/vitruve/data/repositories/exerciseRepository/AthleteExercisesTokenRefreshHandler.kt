/*
 * Turns the outcome of a token refresh into a retried athlete-exercises request. On success it
 * registers a provider for the new token and builds the call with that token as a bearer value. It
 * then checks device connectivity and backend availability, in that order, and enqueues the call
 * with AthleteExercisesCallback only if both pass. A failed check, or an exception while setting
 * up, reaches the callback as a failure. A failed refresh is logged and reported with the error
 * given to the constructor.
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

class AthleteExercisesTokenRefreshHandler(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val error: Throwable,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseDto>>>
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {

        // Only one of the two branches runs, because a successful Result holds no exception.
        if (result.isSuccess) {
            val newToken = result.getOrThrow()

            try {

                // The token is registered before the call is built, so the registered token
                // matches the one the retry sends.
                registerSingleton<FirebaseToken>(
                    NewFirebaseTokenProvider(newToken)
                )

                val call = repository.exerciseServiceDataSource.athleteExercisesForTraining(
                    BearerToken(newToken).toString()
                )

                // verify network availability
                if (!NetworkUtils().isNetworkAvailable()) {
                    // interrupt request
                    val serviceError =
                        NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    // No request is enqueued on this path, and the failure is reported before the
                    // method returns.
                    callback(Result.failure(serviceError))
                } else {
                    // verify backend server availability
                    getInjected<AvailabilityRepository>().isAvailable { available ->

                        if (!available) {
                            // interrupt request
                            val serviceError =
                                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                            callback(Result.failure(serviceError))
                            // Leaves the lambda so the call is never enqueued when the backend is
                            // unreachable.
                            return@isAvailable
                        }

                        // proceed with request execution
                        call.enqueue(AthleteExercisesCallback(callback))
                    }
                }

                // Set right after the checks are started, so it can hold a call that is enqueued
                // later inside the availability callback, or one that is never enqueued.
                callRef.element = call
            } catch (e: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // The refresh's own exception is not passed on; the caller gets the original error from
        // the constructor.
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
