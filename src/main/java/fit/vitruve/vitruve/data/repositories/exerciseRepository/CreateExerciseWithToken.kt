/*
 * Handles the result of a token refresh before an exercise is created. On success it registers the
 * new token, builds the create-exercise call with it as a bearer header, and enqueues that call
 * with an ExerciseCreateCallback wrapping the caller's callback. The call is enqueued only when
 * the device has a network and the backend reports itself available; otherwise a connection error
 * goes straight to callback. A failed refresh reports the error field given at construction.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.NewExerciseDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

class CreateExerciseWithToken(
    val callback: (Result<ExerciseDto>) -> Unit,
    val callRef: Ref.ObjectRef<Call<ExerciseDto>?>,
    val error: Throwable,
    val repository: DefaultExerciseRepository,
    val token: String,
    val userId: String,
    val newExerciseDto: NewExerciseDto
): (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        // Exactly one of this branch and the onFailure block below runs, because a Result is
        // either a success or a failure.
        if (result.isSuccess) {
            val firebaseToken = result.getOrThrow()
            try {
                registerSingleton(FirebaseToken::class, FirebaseTokenFactory(firebaseToken))
                val call = repository.exerciseServiceDataSource.createNewExercise(
                    BearerToken(firebaseToken).toString(),
                    userId, newExerciseDto
                )

                // There are two gates in order. No local network gives NetworkUnavailable, and a
                // backend that reports itself unavailable gives BackendServerUnreachable. The call
                // is enqueued only when both checks pass.
                if (NetworkUtils().isNetworkAvailable()) {
                    val availabilityRepository: AvailabilityRepository =
                        getInjected(AvailabilityRepository::class)

                    availabilityRepository.isAvailable { available ->
                        if (available) {
                            call.enqueue(ExerciseCreateCallback(callback))
                        }
                        else {
                            val error =
                                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                            callback(Result.failure(error))
                        }
                    }
                } else {
                    val error = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(error))
                }

                // Publishes the built call through the shared reference whether or not it ended up
                // enqueued.
                callRef.element = call
            } catch (e: Throwable) {
                // Any throw while registering the token, building the call or starting the
                // availability check is wrapped as Failure and also recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // Passes the error supplied at construction, not the refresh failure itself.
            callback(Result.failure(error))
        }
    }
}
