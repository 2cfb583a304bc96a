/*
 * Continues a request after a Firebase token refresh. On a new token it registers that token for
 * later injection and builds a retry of the athlete training-history exercises call with it. It
 * enqueues that call only after local network and backend availability checks pass. Replies go
 * through AthleteExercisesRetryCallback, so the retry reports through the same callback and error
 * model as other exercise requests. If the refresh itself failed, the error that triggered the
 * refresh is passed on instead.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

/**
 * A helper class to handle the chained calls.
 */
class TokenRefreshHandler(
    val callback: (Result<Any?>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseDto>>>,
    private val originalError: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,

    ) : (Result<String>) -> Unit {
    override fun invoke(tokenResult: Result<String>) {

        tokenResult.onSuccess { newFirebaseToken ->
            try {
                // Update the firebase token with the refreshed one
                registerSingleton<FirebaseToken>(RefreshedFirebaseTokenProvider(newFirebaseToken))

                // The retry call is built before the availability checks, so callRef receives it
                // even when a check fails and the call is never enqueued.
                val token = BearerToken(newFirebaseToken).toString()
                val retryCall =
                    repository.exerciseServiceDataSource.athleteExercisesForTrainingHistory(token)

                // Check network availability first
                if (!NetworkUtils().isNetworkAvailable()) {
                    // The device network check runs first. Only when it passes is backend
                    // availability queried, and the retry is enqueued from inside that
                    // availability callback.
                    val error =
                        NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(error))
                } else {
                    getInjected<AvailabilityRepository>().isAvailable { isAvailable ->
                        if (!isAvailable) {
                            val error =
                                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                            callback(Result.failure(error))
                            return@isAvailable
                        }

                        // Do the retry with homogenized callback
                        retryCall.enqueue(AthleteExercisesRetryCallback(callback))
                    }
                }

                // Store the new call reference
                callRef.element = retryCall

            } catch (retryException: Throwable) {
                // Any exception thrown while registering, building or checking synchronously is
                // reported once as a generic failure and then recorded to Crashlytics.
                val error = NetworkServiceError.Failure(retryException)
                callback(Result.failure(error))
                Firebase.crashlytics.recordException(retryException)
            }

        }.onFailure {
            // Token refresh failed, return the original error
            Log.e("retrofit", "Could not refresh token")
            // The refresh error itself is dropped; the caller receives the original failure that
            // prompted the refresh.
            callback(Result.failure(originalError))
        }
    }
}
