/*
 * Resumes an exercise download on the retry path after a Firebase token refresh. A successful
 * refresh registers the new token for injection and builds a fresh download call with it. It then
 * checks device connectivity, then backend availability, and hands the call to
 * RetryNetworkAvailabilityHandler, which sends it. A failed refresh reports the error captured at
 * construction rather than the refresh error.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

/**
 * error is the failure reported if the refresh fails; callHolder is a shared reference that the
 * handler overwrites with the newly built call.
 */
internal class RetryTokenRefreshHandler(
    private val callback: (result: Result<Unit>) -> Unit,
    private val callHolder: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val userId: String,
    private val templateFirebaseId: String,
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            try{
                // getOrThrow cannot throw here because success was just checked; the try guards
                // token registration, call creation and the availability checks.
                result.getOrThrow().let { firebaseToken ->
                    registerSingleton(FirebaseToken::class, RetryFirebaseTokenProvider(firebaseToken))

                    val call = repository.exerciseServiceDataSource.downloadExercise(
                        BearerToken(firebaseToken).toString(),
                        userId,
                        templateFirebaseId
                    )

                    when {
                        // The device check runs first and fails fast with NetworkUnavailable, so
                        // the backend probe runs only when a network is present.
                        !NetworkUtils().isNetworkAvailable() ->
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                        else ->
                            getInjected(AvailabilityRepository::class).isAvailable(
                                RetryNetworkAvailabilityHandler(
                                    callback,
                                    call
                                )
                            )
                    }

                    // This runs after either branch, so the holder gets the new call even when the
                    // device was offline and the call was never enqueued; the availability check
                    // may still be pending at this point.
                    callHolder.element = call
                }
            }catch (e: Throwable) {
                // Any exception from the steps above becomes a generic Failure and is also
                // recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // A Result is either success or failure, so exactly one of these two blocks runs.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            // The caller sees the error given at construction; the refresh exception itself is not
            // passed on, only a fixed log line is written.
            callback(Result.failure(error))
        }
    }

}
