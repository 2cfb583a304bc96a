/*
 * Handles the outcome of a token refresh for the create-exercise flow. On success it registers the
 * new token as the FirebaseToken provider and builds a fresh createNewExercise call with that
 * bearer token. It then checks device connectivity and backend availability and lets
 * CreateExerciseEnqueue send the call and report through the original callback. On refresh
 * failure, the caller gets the error that prompted the refresh instead of the refresh error.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.NewExerciseDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

internal class CreateExerciseRefresh(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val userId: String,
    private val newExerciseDto: NewExerciseDto
) : (Result<String>) -> Unit {

    override fun invoke(newTokenResult: Result<String>) {
        newTokenResult.onSuccess { newToken ->
            try {
                // The token is registered before the retry is built, so it stays registered even
                // if the retry fails below.
                registerSingleton(FirebaseToken::class, CreateExerciseTokenProvider(newToken))

                val retryCall = repository.exerciseServiceDataSource.createNewExercise(
                    BearerToken(newToken).toString(),
                    userId,
                    newExerciseDto
                )

                val networkUtils = NetworkUtils()
                // With no network, the retry call is created but never enqueued, and the callback
                // gets NetworkUnavailable rather than BackendServerUnreachable.
                if (!networkUtils.isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    val availability = getInjected(AvailabilityRepository::class)
                    availability.isAvailable(
                        CreateExerciseEnqueue(
                            callback = callback,
                            enqueueCall = retryCall
                        )
                    )
                }

                // The holder is updated after dispatch in both branches, so it points at the
                // newest call even when that call was never enqueued.
                callRef.element = retryCall
            } catch (e: Throwable) {
                // Any exception while building or dispatching the retry reaches the caller as
                // NetworkServiceError.Failure and is also recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        newTokenResult.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The original error, not the refresh failure, reaches the caller.
            callback(Result.failure(error))
        }
    }

}
