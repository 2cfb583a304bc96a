/*
 * Handles the result of a token refresh for an edit-exercise request. On success it registers the
 * new token as the FirebaseToken singleton and builds a fresh edit call with it. It then checks
 * device network and backend availability before sending, and stores the new call in the shared
 * reference. On failure it logs and reports the original error passed in, not the refresh failure.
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

class EditCustomExerciseTokenLambda(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val call: Ref.ObjectRef<Call<ExerciseDto>>, private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String, private val exerciseId: String,
    private val updateCustomExerciseDto: UpdateCustomExerciseDto
) :
    Function1<Result<String>, Unit> {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                registerSingleton(FirebaseToken::class, { FirebaseToken(newToken) })

                // The retry is a new Call built with the refreshed bearer token, because a
                // Retrofit Call cannot be executed twice.
                val newCall = repository.exerciseServiceDataSource.editCustomExercise(
                    BearerToken(newToken).toString(), exerciseId, updateCustomExerciseDto
                )

                // With no network it fails at once with NetworkUnavailable and skips the backend
                // check; the new call is still stored below but is never sent.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        )
                    )
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        EditCustomExerciseAvailabilityLambda(
                            callback,
                            newCall
                        )
                    )
                }

                // The caller's ObjectRef is updated so it holds the latest call, even when that
                // call was not enqueued.
                call.element = newCall
            } catch (e: Throwable) {
                // Any exception while building or dispatching the call is reported once as a
                // generic failure and recorded; returning skips the failure handling below.
                callback.invoke(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
                return
            }
        }

        // This runs only when the refresh failed, because a successful result has no exception.
        // The callback then gets the error that triggered the refresh, not the refresh exception.
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback.invoke(Result.failure(error))
        }
    }
}
