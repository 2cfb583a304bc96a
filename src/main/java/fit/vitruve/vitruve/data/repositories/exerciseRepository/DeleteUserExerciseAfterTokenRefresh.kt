/*
 * Continues a delete-exercise request once a token refresh finishes. On success it stores the
 * fresh token as the FirebaseToken singleton and builds a second delete call with a BearerToken
 * string. It checks device network, then AvailabilityRepository, whose callback enqueues the call,
 * and it publishes the call through callRef. On a failed refresh the caller receives the original
 * error instead.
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
 * Holds the caller's callback, a shared holder for the current call, the error to report if
 * refresh fails, and the arguments needed to rebuild the delete.
 */
class DeleteUserExerciseAfterTokenRefresh(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val hardDelete: Boolean
) : Function1<Result<String>, Unit> {
    override fun invoke(freshTokenResult: Result<String>) {
        if (freshTokenResult.isSuccess) {
            val freshToken = freshTokenResult.getOrThrow()
            try {
                registerSingleton(FirebaseToken::class) { FirebaseToken(freshToken) }
                val secondCall: Call<Unit> = repository
                    .exerciseServiceDataSource
                    .deleteUserExercise(
                        BearerToken(freshToken).toString(), exerciseId, hardDelete
                    )

                // Without device network the caller fails with NetworkUnavailable, and the built
                // call is never enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    val exception =
                        NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(exception))
                } else {
                    // Check internet availability on specific host
                    getInjected(AvailabilityRepository::class)
                        .isAvailable(
                            DeleteUserExerciseAfterRefreshAvailabilityCallback(callback, secondCall)
                        )
                }
                // This is set whether or not the call was sent. If anything above throws, callRef
                // keeps its previous value.
                callRef.element = secondCall
            } catch (exception: Throwable) {
                // An exception from registering, building the call or starting the availability
                // check becomes a generic Failure and is recorded.
                callback(Result.failure(NetworkServiceError.Failure(exception)))
                Firebase.crashlytics.recordException(exception)
            }
        }

        freshTokenResult.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            // The caller gets the error passed in at construction, and the refresh exception
            // itself is not forwarded.
            callback(Result.failure(error))
        }
    }
}
