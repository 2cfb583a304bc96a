/*
 * Continues a custom-exercise edit after a token refresh. With a new token, it stores that token
 * as the FirebaseToken singleton and builds the edit call with it. It sends the call only if the
 * device has a network and AvailabilityRepository confirms the backend through
 * EditCustomExerciseEnqueueLambda. If the refresh failed, the callback receives the error supplied
 * at construction rather than the refresh error.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.UpdateCustomExerciseDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import retrofit2.Call

import kotlin.jvm.internal.Ref

internal class EditCustomExerciseTokenLambda(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val dto: UpdateCustomExerciseDto
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                registerSingleton(FirebaseToken::class) {
                    FirebaseToken(newToken)
                }
                val call = repository.exerciseServiceDataSource.editCustomExercise(
                    BearerToken(newToken).toString(),
                    exerciseId,
                    dto
                )
                // With no device network, the call is built but never sent, and the callback gets
                // NetworkUnavailable at once.
                if (NetworkUtils().isNetworkAvailable()) {
                    getInjected(
                        AvailabilityRepository::class
                    ).isAvailable(EditCustomExerciseEnqueueLambda(callback, call))
                } else {
                    callback.invoke(
                        Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        )
                    )
                }
                // The call is stored in the shared reference in both branches, so the reference's
                // holder sees the latest request object.
                callRef.element = call
            } catch (runtimeExceptions: Throwable) {
                callback.invoke(Result.failure(NetworkServiceError.Failure(runtimeExceptions)))
                Firebase.crashlytics.recordException(runtimeExceptions)
            }
        }
        // A Result is either a success or a failure, so exactly one of the two blocks runs per
        // invocation.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback.invoke(Result.failure(error))
        }
    }
}
