/*
 * Rebuilds and sends a create-exercise request with a freshly refreshed ID token, passing response
 * handling to newExerciseCallback. CreateExerciseTokenHandler receives the refresh Result,
 * registers the new token and builds the createNewExercise call with it. The call is enqueued only
 * after the device network check and the asynchronous backend availability check both pass, and
 * each failed check reports its own ConnectionError. The built call is exposed through callRef,
 * synchronous exceptions become NetworkServiceError.Failure, and a failed refresh reports the
 * error supplied at construction.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.NewExerciseDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import retrofit2.Call

private class CreateExerciseTokenHandler(
        private val callback: (result: Result<ExerciseDto>) -> Unit,
        private val callRef: Ref.ObjectRef<Call<ExerciseDto>?>,
        private val error: Throwable,
        private val repository: DefaultExerciseRepository,
        private val token: String,
        private val userId: String,
        private val newExerciseDto: NewExerciseDto,
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        val onResult = callback

        result.onSuccess { newIdToken ->
            @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
            try {
                registerSingleton { FirebaseToken(newIdToken) }

                val bearerToken = BearerToken(newIdToken).toString()
                val call = repository.exerciseServiceDataSource
                        .createNewExercise(bearerToken, userId, newExerciseDto)

                when {
                    // Checked synchronously before the backend. When offline, the callback fires
                    // during invoke and nothing is sent.
                    !NetworkUtils().isNetworkAvailable() -> {
                        onResult(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                    }
                    else -> {
                        // The backend reachability check reports back asynchronously
                        getInjected<AvailabilityRepository>().isAvailable { available ->
                            if (!available) {
                                onResult(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                            } else {
                                // The caller's callback is handed straight to newExerciseCallback,
                                // which receives the response for this call.
                                call.enqueue(newExerciseCallback(onResult))
                            }
                        }
                    }
                }

                // This is set on every path that gets past call creation, including offline and
                // unreachable. The call itself is sent only on the available path.
                callRef.element = call
            } catch (e: Throwable) {
                onResult(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // Reports the original error rather than the refresh failure, which is only logged.
            onResult(Result.failure(error))
        }
    }
}
