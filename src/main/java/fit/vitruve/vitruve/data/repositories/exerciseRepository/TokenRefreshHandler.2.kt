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
 * A lambda function used to handle the result of token refresh attempts.
 *
 * This class is invoked after an attempt to refresh the Firebase token.
 * If the token refresh is successful, it retries the API call. If the refresh fails,
 * it passes the original error back to the callback.
 *
 * @param callback A callback function that will be invoked with the result of the request.
 * @param callRef A mutable reference to the current API call that will be retried after token refresh.
 * @param originalError The original error that triggered the token refresh attempt.
 * @param repository The repository responsible for handling the exercise fetching logic.
 * @param token The authentication token used to build the Bearer token of the original request.
 */
internal class TokenRefreshHandler(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseDto>>?>,
    private val originalError: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
) :
    (Result<String>) -> Unit {
    override fun invoke(newTokenResult: Result<String>) {
        // `it` is the refreshed token. It is registered before the retry is built, so later
        // FirebaseToken lookups get the new value.
        newTokenResult.onSuccess {
            // new firebase token
            try {
                // register new singleton
                registerSingleton(FirebaseToken::class, NewFirebaseTokenProvider(it))

                // retry request
                val newCall = repository.exerciseServiceDataSource.athleteExercisesForTraining(
                    BearerToken(token = it).toString()
                )
                // With no network the new call is built but never enqueued, and the caller gets
                // NetworkUnavailable instead of the original error.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    // Backend reachability is asked next. EnqueueIfAvailable either reports the
                    // backend unreachable or enqueues newCall.
                    getInjected(AvailabilityRepository::class).isAvailable(
                        onResultListener = EnqueueIfAvailable(
                            callback = callback, call = newCall
                        )
                    )
                }
                // callRef is pointed at the retried call on both branches above, even when it was
                // never enqueued, so its holder no longer refers to the original call.
                callRef.element = newCall
            } catch (e: Throwable) {
                // Errors while registering the token or building the call reach the caller as
                // Failure and are then recorded.
                callback.invoke(
                    Result.failure(NetworkServiceError.Failure(e))
                )
                Firebase.crashlytics.recordException(e)
            }
        }.onFailure {
            // A failed refresh hands back the error that triggered it, not the refresh failure, so
            // the caller sees the same error as without a retry.
            Log.e("retrofit", "Could not refresh token")
            callback.invoke(
                Result.failure(originalError)
            )
        }
    }
}
