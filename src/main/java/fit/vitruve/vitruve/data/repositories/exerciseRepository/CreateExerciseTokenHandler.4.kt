/*
 * Continues an exercise creation after a token refresh. On a new token, it registers it as the
 * FirebaseToken singleton, builds the create call with it, and sends the call only if the device
 * has a network and the backend availability check passes. The built call is published through
 * callRef. If the refresh failed, the callback gets the error given at construction, not the
 * refresh exception.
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

internal class CreateExerciseTokenHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val userId: String,
    private val newExerciseDto: NewExerciseDto,
) : (Result<String>) -> Unit {
    
    override fun invoke(result: Result<String>) {
        
        if (result.isSuccess) {
            try {
                
                // Save new token
                val bearerToken = result.getOrThrow()
                // Registers the refreshed token as the FirebaseToken singleton before the call is
                // built, for later injected lookups.
                registerSingleton<FirebaseToken> {
                    FirebaseToken(bearerToken)
                }
                
                val vitruveEnqueue = repository.exerciseServiceDataSource.createNewExercise(
                    BearerToken(bearerToken).toString(),
                    userId,
                    newExerciseDto
                )
                when {
                    // Without a network, the call is built but never sent and the callback gets
                    // NetworkUnavailable; otherwise the availability check decides through
                    // CreateExerciseEnqueueHandler.
                    !NetworkUtils().isNetworkAvailable() -> callback(Result.failure(NetworkServiceError.ConnectionError(connectionFailure = ConnectionFailure.NetworkUnavailable)))
                    else -> getInjected<AvailabilityRepository>().isAvailable(CreateExerciseEnqueueHandler(callback, vitruveEnqueue))
                }
                // This is stored whichever branch ran above, so the holder of callRef can reach
                // the call even when it was never sent.
                callRef.element = vitruveEnqueue
            } catch (exception: Throwable) {
                // Any throw while storing the token, building the call or starting the checks is
                // reported as a Failure and recorded to Crashlytics.
                callback(
                    Result.failure(
                        NetworkServiceError.Failure(exception)
                    )
                )
                Firebase.crashlytics.recordException(exception)
            }
        }
        
        // This runs only for a failed refresh, since a successful Result has no exception.
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(
                Result.failure(
                    error
                )
            )
        }
    }
    
}
