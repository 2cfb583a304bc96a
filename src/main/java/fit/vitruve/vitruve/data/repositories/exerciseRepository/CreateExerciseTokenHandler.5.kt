/*
 * Handles a token refresh result for creating an exercise from a template. On success it registers
 * a CreateExerciseTokenProvider for FirebaseToken and rebuilds the request with the new token as
 * bearer. It sends the request only when the device reports network and the availability
 * repository reports the backend reachable, and CreateExerciseAvailabilityHandler then enqueues
 * it. The new call replaces the one in the shared callRef, and a failed refresh passes on the
 * original error unchanged.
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
import kotlin.Result
import kotlin.jvm.internal.Ref
import retrofit2.Call

    class CreateExerciseTokenHandler(
        private val callback: (Result<Any?>) -> Unit,
        private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
        private val error: Throwable,
        private val repository: DefaultExerciseRepository,
        private val token: String,
        private val userId: String,
        private val newExerciseFromTemplateDto: NewExerciseFromTemplateDto
    ) : (Result<String>) -> Unit {
        override fun invoke(newTokenResult: Result<String>) {
            if (newTokenResult.isSuccess) {
                // getOrThrow cannot throw here, because isSuccess was just checked.
                val newToken = newTokenResult.getOrThrow()
                try {
                    fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton(
                        FirebaseToken::class,
                        CreateExerciseTokenProvider(
                            newToken
                        )
                    )
                    val call = repository.exerciseServiceDataSource.createExerciseFromTemplate(
                        BearerToken(token = newToken).toString(),
                        userId,
                        newExerciseFromTemplateDto
                    )

                    // Without network the callback fails with NetworkUnavailable, and the
                    // availability repository is never asked.
                    if (!NetworkUtils().isNetworkAvailable()) {
                        callback.invoke(Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        ))
                    } else {
                        getInjected(AvailabilityRepository::class)
                            .isAvailable(
                                CreateExerciseAvailabilityHandler(
                                    callback,
                                    call
                                )
                            )
                    }

                    // This is updated only after the availability check has been started, and it
                    // is updated even when no network meant the call was never sent.
                    callRef.element = call
                } catch (e: Throwable) {
                    callback.invoke(Result.failure(NetworkServiceError.Failure(e)))
                    Firebase.crashlytics.recordException(e)
                }
            }
            // This runs independently of the branch above: a failed refresh logs and forwards the
            // error passed at construction, not the refresh exception.
            if (newTokenResult.exceptionOrNull() != null) {
                Log.e("retrofit", "Could not refresh token")
                callback.invoke(Result.failure(error))
            }
        }
    }
