/*
 * Retries the edit of a non-custom exercise once a token refresh completes. On success it
 * registers the new token, builds the edit call with it, and sends the call only if the network is
 * up, deferring to the backend availability check. If the refresh fails, it hands the caller the
 * original error passed in rather than the refresh exception.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.UpdateNoCustomExerciseDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

class EditNoCustomExerciseTokenRefresh(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val call: Ref.ObjectRef<Call<ExerciseDto>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updateNoCustomExerciseDto: UpdateNoCustomExerciseDto
) : (Result<String>) -> Unit{
    override fun invoke(tokenRefreshResult: Result<String>) {
        if (tokenRefreshResult.isSuccess){
            val newToken = tokenRefreshResult.getOrNull() as String
            try{
                // Registers EditNoCustomExerciseNewToken under FirebaseToken, so the refreshed
                // string is what that registration yields.
                registerSingleton(FirebaseToken::class, EditNoCustomExerciseNewToken(newToken))
                val thisCall = repository.exerciseServiceDataSource.editNoCustomExercise(
                    BearerToken(newToken).toString(), exerciseId, updateNoCustomExerciseDto)
                // The call is built before the network check, so it is stored in the shared
                // reference even when it is never sent.
                if(!NetworkUtils().isNetworkAvailable()){
                    this.callback(Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.NetworkUnavailable)))
                }else{
                    // Sending waits for the availability check, and EditNoCustomExerciseEnqueue
                    // either enqueues the call or fails with BackendServerUnreachable.
                    val backend = getInjected<AvailabilityRepository>(AvailabilityRepository::class)
                    backend.isAvailable(EditNoCustomExerciseEnqueue(this.callback, thisCall))
                }
                call.element = thisCall
            }catch(e: Throwable){
                // Any exception from registering, building or checking reaches the caller as a
                // generic failure and is logged to Crashlytics. In that case call.element keeps
                // its previous value.
                this.callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // A successful result has no exception, so only one of the two blocks runs for any refresh
        // result.
        if (tokenRefreshResult.exceptionOrNull() != null){
            Log.e("retrofit", "Could not refresh token")
            this.callback(Result.failure(this.error))
        }
    }
}
