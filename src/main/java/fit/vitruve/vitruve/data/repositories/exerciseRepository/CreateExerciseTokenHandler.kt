/*
 * Builds the continuation run after a token refresh for a create-exercise request. When the
 * refresh succeeds, it registers the new token and builds the call with it. The call is then gated
 * on device connectivity and backend availability, and response mapping is left to
 * CreateExerciseCallback. When the refresh fails, it returns the original error.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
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

fun CreateExerciseTokenHandler(
    token: String,
    userId: String,
    newExerciseDto: NewExerciseDto,
    callback: (Result<ExerciseDto>) -> Unit,
    callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    repository: DefaultExerciseRepository,
    error: Throwable
): (Result<String>) -> Unit = { result ->
    result.onSuccess { newToken ->
        try {
            // Registers the factory from FirebaseTokenProvider so that FirebaseToken lookups yield
            // the refreshed token.
            registerSingleton<FirebaseToken>(FirebaseTokenProvider(newToken))
            // Authorization uses newToken in Bearer form.
            val call = repository.exerciseServiceDataSource.createNewExercise(
                BearerToken(newToken).toString(), userId, newExerciseDto)

            val isNetworkAvailable = NetworkUtils().isNetworkAvailable()

            when {
                !isNetworkAvailable -> {
                    callback(Result.failure(NetworkServiceError.ConnectionError(fit
                        .vitruve.vitruve.data.models.errors.ConnectionFailure.NetworkUnavailable)))
                }

                else -> {
                    val availabilityRepository = getInjected<AvailabilityRepository>()
                    // The request is enqueued only from inside this availability callback.
                    availabilityRepository.isAvailable { isAvailable ->
                        if (!isAvailable) { // will proceed with network request only if available
                            callback(Result.failure(NetworkServiceError.ConnectionError
                                (fit.vitruve.vitruve.data.models.errors.ConnectionFailure
                                .BackendServerUnreachable)))
                            return@isAvailable
                        }
                        // Responses and transport failures are handled by CreateExerciseCallback,
                        // which is given the caller's callback.
                        call.enqueue(CreateExerciseCallback(callback))
                    }
                }
            }
            // The call is exposed through callRef even when it was never enqueued.
            callRef.element = call
        } catch (t: Throwable) {
            callback(Result.failure(NetworkServiceError.Failure(t)))
            Firebase.crashlytics.recordException(t)
        }
    }
    result.onFailure {
        Log.e("retrofit", "Could not refresh token")
        // The caller gets the error that caused the refresh attempt.
        callback(Result.failure(error))
    }
}
