/*
 * Resumes a create-exercise-from-template request once a token refresh attempt finishes. With a
 * new token, it registers a provider so later FirebaseToken lookups return that token. It then
 * builds a fresh call using the token as bearer and checks device network and backend availability
 * before CreateExerciseFromTemplateAvailabilityCheck sends the call. The new call is also stored
 * in callRef for whoever holds that reference. If the refresh failed, the callback receives the
 * original error held in the error field, not the refresh failure.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.NewExerciseFromTemplateDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

class CreateExerciseFromTemplateTokenHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val userId: String,
    private val dto: NewExerciseFromTemplateDto
) : (Result<String>) -> Unit {

    override fun invoke(tokenResult: Result<String>) {
        if (tokenResult.isSuccess) {
            val newToken = tokenResult.getOrThrow()
            try {
                registerSingleton(FirebaseToken::class, NewFirebaseTokenProvider(newToken))
                val call =
                    repository.exerciseServiceDataSource.createExerciseFromTemplate(BearerToken(newToken).toString(), userId, dto)
                // The call is built before this check, so an offline device still gets the new
                // call stored in callRef even though it is never sent.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else getInjected(AvailabilityRepository::class).isAvailable(CreateExerciseFromTemplateAvailabilityCheck(callback, call))

                callRef.element = call
            } catch (e: Throwable) {
                // A throw while registering, building or dispatching reports a generic failure and
                // records it to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // Only a failed refresh reaches this branch, since a successful Result has no exception.
        if (tokenResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }

}
