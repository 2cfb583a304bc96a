/*
 * Handles the result of a token refresh made after an athlete-exercises request failed. When the
 * refresh succeeds, it registers the new token as the FirebaseToken singleton and builds a new
 * call with a bearer header from that token. It then checks device connectivity and backend
 * availability, and only after both checks pass does it enqueue the call with an
 * AthleteExercisesCallback bound to the same caller callback. The new call is written into
 * callRef. A failed refresh reports the error passed in at construction, and any exception thrown
 * while setting up the retry is reported as a Failure and recorded.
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

class AthleteExercisesTokenRefreshHandler(val repository: DefaultExerciseRepository,
                                          val callback: (Result<List<ExerciseDto>>) -> Unit,
                                          val token: String,
                                          val error: Throwable,
                                          val callRef: Ref.ObjectRef<Call<List<ExerciseDto>>>) : (Result<String>) -> Unit {
    override fun invoke(p1: Result<String>) {
        if (p1.isSuccess) {
            val newToken = p1.getOrThrow()

            try {
                // Registering before building the call means that later lookups of FirebaseToken
                // return the refreshed value.
                registerSingleton(FirebaseToken::class) { -> FirebaseToken(newToken) }

                // The call is created before the network checks, so it exists even when it never
                // gets enqueued.
                val call = this@AthleteExercisesTokenRefreshHandler.repository.exerciseServiceDataSource.athleteExercisesForTraining(BearerToken(newToken).toString())

                if (!NetworkUtils().isNetworkAvailable()) {
                    this@AthleteExercisesTokenRefreshHandler.callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class) as AvailabilityRepository

                    // The enqueue happens inside this availability callback, not on this line.
                    availabilityRepository.isAvailable { isAvailable ->
                        if (!isAvailable) {
                            this@AthleteExercisesTokenRefreshHandler.callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))

                            return@isAvailable
                        }

                        val athleteExercisesCallback = AthleteExercisesCallback(callback = this@AthleteExercisesTokenRefreshHandler.callback)

                        call.enqueue(athleteExercisesCallback)
                    }
                }

                // This line runs on every success path that does not throw, so callRef holds the
                // new call whether or not it is enqueued.
                this@AthleteExercisesTokenRefreshHandler.callRef.element = call
            } catch (e: Throwable) {
                this@AthleteExercisesTokenRefreshHandler.callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // exceptionOrNull is non-null only for a failed refresh, so a successful refresh never
        // reaches the callback below. The refresh's own exception is dropped in favour of the
        // stored error.
        val e = this@AthleteExercisesTokenRefreshHandler.error

        // A failed refresh reports the original error to the caller
        if (p1.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            this@AthleteExercisesTokenRefreshHandler.callback(Result.failure(e))
        }
    }
}
