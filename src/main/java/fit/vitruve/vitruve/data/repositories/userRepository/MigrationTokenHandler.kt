/*
 * Resumes a migration request after the ID token is refreshed. A successful refresh installs a
 * FirebaseToken provider built from the new token and rebuilds the migration call, using that
 * token as the bearer header and the uid as the body. It then checks the network and the backend
 * in turn before the call can go out. A failed refresh forwards the original error instead.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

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

internal class MigrationTokenHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val uid: String
) : (Result<String>) -> Unit {
    override fun invoke(tokenResult: Result<String>) {
        // Exactly one of this block and the check below runs, because a Result is either a success
        // or a failure.
        if (tokenResult.isSuccess) {
            val newToken = tokenResult.getOrThrow()

            // The singleton is replaced before the network check, so it stays replaced even when
            // the rebuilt call is never sent.
            try {
                // Replace FirebaseToken Singleton with FirebaseToken provider that returns the new Idtoken
                registerSingleton(
                    FirebaseToken::class,
                    FirebaseTokenProvider(
                        newToken
                    )
                )

                // Execute call again
                val call =
                    repository.userServiceDataSource.migrateUserFromRealtimeDBToFirestoreDB(
                        BearerToken(newToken).toString(),
                        mapOf("uid" to uid)
                    )

                // With no network the callback fails at once with NetworkUnavailable. Otherwise
                // MigrationAvailabilityHandler chooses between enqueuing the call and reporting
                // BackendServerUnreachable.
                NetworkUtils().apply {
                    if (!isNetworkAvailable())
                        callback(
                            Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable))
                        )
                    else
                        getInjected(AvailabilityRepository::class).isAvailable(
                            MigrationAvailabilityHandler(
                                callback,
                                call
                            )
                        )
                }

                // The call is stored in the shared reference after dispatch, so whoever holds
                // callRef sees the rebuilt call. This step is skipped if anything above throws.
                callRef.element = call
            } catch (e: Throwable) {
                // Any exception from registering, building or dispatching reaches the callback as
                // a Failure and is also recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))

                Firebase.crashlytics.recordException(e)
            }
        }

        // The refresh failure itself is only logged. The callback receives the error that caused
        // the refresh.
        if (tokenResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
