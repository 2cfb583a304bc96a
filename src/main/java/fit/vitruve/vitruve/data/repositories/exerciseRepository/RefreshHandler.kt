/*
 * Retries an exercise download once the Firebase ID token has been refreshed. invoke gets the
 * refreshed token, registers it as the FirebaseToken singleton, and builds a new download call
 * from it. That call goes to an availability check before it runs. Any result or failure reaches
 * the caller only through callback, and the new Call is published through callRef.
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
 * A class to handle the refresh token mechanism for API requests
 */
class RefreshHandler (
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val userId: String,
    private val templateFirebaseId: String
) : (Result<String>) -> Unit {

    /**
     * Only one of the two blocks below runs, because a Result is either a success or a failure.
     */
    override fun invoke(firebaseIdToken: Result<String>) {
        if (firebaseIdToken.isSuccess) {
            try {
                val firebaseToken = firebaseIdToken.getOrNull() as String
                registerSingleton<FirebaseToken>(FirebaseTokenProvider(firebaseToken))
                // The retry is built from the refreshed token and the userId and
                // templateFirebaseId this handler was given.
                val newCall = repository.exerciseServiceDataSource.downloadExercise(
                    BearerToken(firebaseToken).toString(), userId, templateFirebaseId
                )

                val networkUtils = NetworkUtils()
                // The backend's availability is checked only when the device has a network, and
                // DownloadExerciseAvailabilityHandler receives the answer together with newCall.
                if (networkUtils.isNetworkAvailable()) {
                    val availabilityRepository = getInjected<AvailabilityRepository>()

                    availabilityRepository.isAvailable(
                        DownloadExerciseAvailabilityHandler(callback, newCall)
                    )
                } else {
                    // With no network, newCall is built but never run.
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                }

                // This runs after either branch, so callRef holds newCall even when
                // NetworkUnavailable was already reported, but a throw earlier in the block skips
                // it.
                callRef.element = newCall

            } catch (e: Throwable) {
                // Any throw in the block is wrapped in NetworkServiceError.Failure and is also
                // recorded in Crashlytics.
                callback(
                    Result.failure(
                        NetworkServiceError.Failure(e))
                )
                Firebase.crashlytics.recordException(e)
            }
        }

        if (firebaseIdToken.exceptionOrNull() != null) {
            // If token refresh fails
            Log.e("retrofit", "Could not refresh token")
            // The caller gets the error this handler was built with, not the exception from the
            // refresh.
            callback(Result.failure(error))
        }
    }
}
