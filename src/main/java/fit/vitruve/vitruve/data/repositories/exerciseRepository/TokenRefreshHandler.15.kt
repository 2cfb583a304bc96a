/*
 * Continues an edit-custom-exercise request once a token refresh has finished. On success, it
 * registers the new token as the FirebaseToken singleton, builds a fresh edit call with it and, if
 * the network is up, asks AvailabilityRepository whether the backend is reachable before
 * BackendReachableListener enqueues the call. If the refresh fails, it reports the original error
 * passed in.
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

/**
 * callRef lets the creator see the replacement call once it is built. error is the failure that
 * triggered the refresh.
 */
internal class TokenRefreshHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updateCustomExerciseDto: UpdateCustomExerciseDto
) : (Result<String>) -> Unit {
    @Suppress("TooGenericExceptionCaught")
    override fun invoke(result: Result<String>) {
        result.onSuccess { responseToken ->
            try {
            // The token is registered before the call is built, so later injections of
            // FirebaseToken get the refreshed value.
            registerSingleton(FirebaseToken::class, FirebaseTokenProvider(responseToken))
            val newCallEnqueued = repository
                .exerciseServiceDataSource
                .editCustomExercise(
                    bearer = BearerToken(responseToken).toString(),
                    exerciseId = exerciseId,
                    request = updateCustomExerciseDto
                )
                // With no network, the callback fails at once and the new call is never enqueued,
                // though it is still stored in callRef below.
                if (!NetworkUtils().isNetworkAvailable())
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                else {
                    getInjected(AvailabilityRepository::class).isAvailable(BackendReachableListener(callback, newCallEnqueued))
                }
                // Assigned only after the availability check has been started, so callRef is
                // updated only if nothing above threw.
                callRef.element = newCallEnqueued
            } catch (err: Throwable) {
                // Any exception from registration, call creation or the availability check fails
                // the callback with a generic Failure.
                callback(Result.failure(NetworkServiceError.Failure(err)))
                Firebase.crashlytics.recordException(err)
            }
        }
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The refresh failure is discarded, and the caller receives the error that caused the
            // refresh.
            callback(Result.failure(error))
        }
    }
}
