/*
 * Continues an edit request once a token refresh finishes. On success it registers the new token
 * and rebuilds the edit call with it. It then checks device connectivity and backend availability
 * before handing the call on, and stores the call in the shared reference. On failure it reports
 * the error that triggered the refresh rather than the refresh error.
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

// Handles the outcome of a token refresh: retries the edit request on success, reports the original error otherwise.
internal class RefreshTokenResultHandler(
        private val callback: (Result<ExerciseDto>) -> Unit,
        private val ref: Ref.ObjectRef<Call<ExerciseDto>?>,
        private val error: Throwable,
        private val repository: DefaultExerciseRepository,
        private val token: String,
        private val exerciseId: String,
        private val dto: UpdateNoCustomExerciseDto,

        ) : (Result<String>) -> Unit {
        override fun invoke(result: Result<String>) {
            result.onSuccess { newToken: String ->
                try {
                    // A provider returning the refreshed token is registered for FirebaseToken
                    // before the retry is built.
                    registerSingleton(
                        FirebaseToken::class,
                        NewFirebaseTokenProvider(newToken = newToken)
                    )
                    val call = repository.exerciseServiceDataSource.editNoCustomExercise(
                        BearerToken(newToken).toString(),
                        exerciseId,
                        dto
                    )
                    // Device connectivity is checked locally first and yields NetworkUnavailable.
                    // Only when it passes does the backend availability check run, with its result
                    // continuing in EditNoCustomExerciseEnqueueLambda.
                    val isAvailable = NetworkUtils().isNetworkAvailable()
                    if (!isAvailable) {
                        callback(
                            Result.failure(
                                NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                            )
                        )
                    } else {
                        val availabilityRepository: AvailabilityRepository = getInjected(AvailabilityRepository::class)
                        availabilityRepository.isAvailable(
                            EditNoCustomExerciseEnqueueLambda(
                                callback = callback,
                                call = call
                            )
                        )
                    }
                    // The reference is updated even when connectivity fails, so whoever holds it
                    // sees the retried call rather than the original one.
                    ref.element = call
                } catch (t: Throwable) {
                    // Any throw during registration, call creation or the availability checks is
                    // reported as a Failure and also recorded to Crashlytics.
                    callback(Result.failure(NetworkServiceError.Failure(t)))
                    Firebase.crashlytics.recordException(t)
                }
                // onSuccess is inline, so this return leaves invoke itself.
                return
            }

            result.onFailure {
                Log.e("retrofit", "Could not refresh token")
                // The original error is passed on, not the refresh failure, so callers see why the
                // request failed in the first place.
                callback(Result.failure(error))
                return
            }
        }
    }
