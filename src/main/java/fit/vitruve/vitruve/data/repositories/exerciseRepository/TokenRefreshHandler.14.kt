/*
 * Finishes a download after the Firebase token has been refreshed. On success it registers a
 * FirebaseTokenProvider for the new token and creates a new download call carrying that token. It
 * fails fast when the device has no network; otherwise it asks AvailabilityRepository to check the
 * backend, and NetworkAvailabilityHandler enqueues the call on a positive answer. On refresh
 * failure the callback receives the error given at construction. The flow matches
 * RetryTokenRefreshHandler except for the provider and availability handler it uses.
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
 * callHolder is overwritten with the rebuilt call, so whoever shares the reference holds the
 * current call.
 */
internal class TokenRefreshHandler(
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
                // Success was checked above, so getOrThrow returns the token; the try covers
                // registration, call building and the checks below.
                result.getOrThrow().let { firebaseToken ->
                    registerSingleton(FirebaseToken::class, FirebaseTokenProvider(firebaseToken))

                    // The userId and templateFirebaseId of the request are reused; only the bearer
                    // token is new.
                    val call = repository.exerciseServiceDataSource.downloadExercise(
                        BearerToken(firebaseToken).toString(),
                        userId,
                        templateFirebaseId
                    )

                    when {
                        // Without device connectivity the callback fails with NetworkUnavailable
                        // and no backend probe is made.
                        !NetworkUtils().isNetworkAvailable() ->
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                        else ->
                            getInjected(AvailabilityRepository::class).isAvailable(
                                NetworkAvailabilityHandler(
                                    callback,
                                    call
                                )
                            )
                    }

                    // This is assigned in both branches, so after an offline result the holder
                    // contains a call that was never sent.
                    callHolder.element = call
                }
            }catch (e: Throwable) {
                // Exceptions here surface as NetworkServiceError.Failure; the callback is invoked
                // first, then the exception is recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // Success and failure exclude each other, so only one of the two blocks executes.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            // The callback gets the error supplied at construction, not the refresh exception.
            callback(Result.failure(error))
        }
    }

}
