/*
 * Continues exercise-from-template creation after a token refresh. On success it registers the new
 * token, builds a fresh call with it, and checks device connectivity and then backend
 * availability. Only after both checks pass does it enqueue the call with ExerciseCreateCallback,
 * which reports to the same callback. If the refresh fails, the error that triggered it is
 * reported instead. An exception thrown while building or checking is reported as Failure and
 * recorded to Crashlytics.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.NewExerciseFromTemplateDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

/**
 * Handles token refresh callback for exercise creation from template
 */
internal class TokenRefreshHandler(
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val userId: String,
    private val newExerciseFromTemplateDto: NewExerciseFromTemplateDto,
    private val callbackRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val error: Throwable
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                // Registers a provider of the refreshed token under FirebaseToken, before the
                // retry is built.
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))

                // The call is built before the connectivity checks and is enqueued only if both
                // checks pass.
                val newCall = repository.exerciseServiceDataSource
                    .createExerciseFromTemplate(
                        BearerToken(newToken).toString(),
                        userId,
                        newExerciseFromTemplateDto
                    )

                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        )
                    )
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable { isAvailable ->
                        if (!isAvailable) {
                            // Returning from the lambda here skips the enqueue below, so an
                            // unreachable backend yields a single failure.
                            return@isAvailable callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable
                                    )
                                )
                            )
                        }

                        newCall.enqueue(ExerciseCreateCallback(callback))
                    }
                }
                // The shared reference is updated whenever no exception occurs. This includes the
                // offline case, where the call is never enqueued.
                callbackRef.element = newCall
            } catch (recursiveError: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(recursiveError)))
                Firebase.crashlytics.recordException(recursiveError)
            }
        }.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The caller receives the original error, not the refresh failure.
            callback(Result.failure(error))
        }
    }
}
