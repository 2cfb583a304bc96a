/*
 * Reacts to a token refresh made for the tags request. On success it registers a provider of the
 * fresh token as the FirebaseToken singleton and builds a new tags call with that token. It then
 * checks device connectivity and backend availability, and TagsAvailabilityHandler enqueues the
 * call. The new call is stored in the shared ref so holders of that ref see the replacement. On
 * refresh failure the error given at construction goes to the callback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseTag
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

class TagsTokenRefreshHandler(
    val callback: (Result<ExerciseTag>) -> Unit,
    val ref: Ref.ObjectRef<Call<ExerciseTag>>,
    // Reported to the callback when the token refresh fails
    val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
) : (Result<String>) -> Unit {
    override fun invoke(freshTokenResult: Result<String>) {
        // A Result is either success or failure, so exactly one of the two blocks below runs.
        if (freshTokenResult.isSuccess) {
            val freshFirebaseToken = freshTokenResult.getOrThrow()
            try {
                // Registered before any connectivity check, so the fresh token stays registered
                // even if the request never goes out.
                registerSingleton<FirebaseToken>(TagsFirebaseTokenProvider(freshFirebaseToken))
                // The reissued request is authorized with the fresh Firebase token.
                val exercisesCall = repository.exerciseServiceDataSource.tags(
                    BearerToken(freshFirebaseToken).toString()
                )
                val networkUtils = NetworkUtils()

                // With no network the call is never enqueued, but it is still stored in the ref
                // below.
                if (!networkUtils.isNetworkAvailable()) {
                    val errorResult =
                        Result.failure<ExerciseTag>(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    callback(errorResult)
                } else {
                    // TagsAvailabilityHandler receives the availability answer and either enqueues
                    // the call or reports BackendServerUnreachable.
                    val availabilityRepository: AvailabilityRepository = getInjected()
                    availabilityRepository.isAvailable(
                        TagsAvailabilityHandler(callback, exercisesCall)
                    )
                }
                // Set after dispatch has begun, so a reader of the ref during the availability
                // check still sees the previous call.
                ref.element = exercisesCall
            } catch (e: Throwable) {
                // Errors from registration, building the call, injection or the network check all
                // end here as a wrapped Failure.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        if (freshTokenResult.isFailure) {
            Log.e("retrofit", "Could not refresh token")
            // The refresh's own exception is not forwarded; the caller gets the error given at
            // construction.
            callback(Result.failure(error))
        }
    }
}

/**
 * Returns a new FirebaseToken around the same fixed string each time it is invoked, which is how
 * the registered singleton supplies the refreshed token.
 */
class TagsFirebaseTokenProvider(val token: String) : () -> FirebaseToken {
    override fun invoke() = FirebaseToken(token)
}
