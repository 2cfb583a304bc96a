/*
 * Handles the result of a token refresh for the training-history exercises request. On success it
 * registers the new token as the FirebaseToken singleton and builds a fresh request with it. If
 * the network is up, it asks AvailabilityRepository to check the server before AvailabilityCheck
 * enqueues that request. In either case the new call is then stored in callRef. On refresh
 * failure, the error that triggered the refresh is passed on instead, and any exception thrown
 * while rebuilding becomes NetworkServiceError.Failure.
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
 * error is the failure that led to the refresh; it is reported unchanged if the refresh itself
 * fails.
 */
class TokenRefreshCallback(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseDto>>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
) : (Result<String>) -> Unit {
    override fun invoke(value: Result<String>) {
        if (value.isSuccess) {
            val newToken = value.getOrThrow()

            try {
                registerSingleton(
                    klass = FirebaseToken::class,
                    creator = FirebaseTokenProvider(newToken = newToken)
                )

                // The request is rebuilt with a bearer header made from the refreshed token rather
                // than the old one.
                val newCall = repository.exerciseServiceDataSource.athleteExercisesForTrainingHistory(
                    bearerToken = BearerToken(accessToken = newToken).toString()
                )

                // When the network is down, the callback fails with NetworkUnavailable and the new
                // call is never enqueued, yet it is still stored in callRef below.
                if (!NetworkUtils().isNetworkAvailable()) {
                    val error0 = NetworkServiceError.ConnectionError(
                        connectionError = ConnectionFailure.NetworkUnavailable
                    )
                    callback(Result.failure(error0))
                } else {
                    val repository = getInjected(AvailabilityRepository::class)
                    repository.isAvailable(AvailabilityCheck(callback, newCall))
                }

                callRef.element = newCall
            } catch (t: Throwable) {
                // Exceptions from registration, call building or the availability check go to the
                // callback and are also logged to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(t)))
                Firebase.crashlytics.recordException(t)
            }
        }

        // Checked separately from isSuccess, so only one of the two blocks ever runs for a given
        // Result.
        if (value.isFailure) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
