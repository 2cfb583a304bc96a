/*
 * Resumes an edit-exercise request once a token refresh finishes. On success it registers the new
 * token and builds the call with a bearer header. It then fails at once if the device is offline,
 * or otherwise passes the call to the availability check, which enqueues it. On failure it reports
 * the original error, not the refresh failure.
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
import kotlin.jvm.internal.Ref
import retrofit2.Call

internal class EditCustomExerciseTokenRefreshCallback(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updateCustomExerciseDto: UpdateCustomExerciseDto,
) : (Result<String>) -> Unit {
    override fun invoke(firebaseJwt: Result<String>) {
        if (firebaseJwt.isSuccess) {
            // getOrNull returns null only for a failed Result, so the !! cannot fail after
            // isSuccess.
            val responseToken = firebaseJwt.getOrNull()!!
            try {
                registerSingleton(FirebaseToken::class) {
                    FirebaseToken(responseToken)
                }
                val bearerToken = BearerToken(responseToken)
                val call = repository.exerciseServiceDataSource.editCustomExercise(
                    bearerToken.toString(),
                    exerciseId,
                    updateCustomExerciseDto
                )
                when {
                    // When the device is offline, the call is built but never enqueued, and
                    // NetworkUnavailable is reported immediately.
                    !NetworkUtils().isNetworkAvailable() -> {
                        callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                    }

                    else -> {
                        getInjected(AvailabilityRepository::class).isAvailable(
                            EditCustomExerciseAvailabilityCallback(callback, call)
                        )
                    }
                }
                // callRef is updated after dispatch in both branches, but not when an earlier step
                // threw.
                callRef.element = call
            } catch (e: Throwable) {
                callback.invoke(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // This is a separate if, but a Result holds either a value or an exception, so only one of
        // the two blocks runs.
        if (firebaseJwt.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback.invoke(Result.failure(error))
        }
    }
}
