/*
 * Runs after a token refresh and retries the user migration with the new token. It first registers
 * the fresh token and builds the migration call with the token in bearer form. It then checks
 * device connectivity and backend availability before enqueuing the call with MigrateUserCallback.
 * Every outcome, including early failures, reaches the same callback.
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

// Repeats the user migration request once the Firebase token has been refreshed.
class MigrateUserTokenRefreshHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val uid: String
) : (Result<String>) -> Unit {
    override fun invoke(newToken: Result<String>) {
        // If the refresh failed, the callback receives the original error that caused the refresh,
        // not the refresh error.
        val newToken = newToken.getOrElse {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
            return
        }
        try {
            // Registers a factory for the refreshed token under FirebaseToken, so later lookups of
            // that type get the new value.
            registerSingleton<FirebaseToken>(FirebaseToken::class) { FirebaseToken(newToken) }

            // The call is only created here. It is enqueued only if both checks pass, and is
            // otherwise never executed.
            val authResponse = repository.userServiceDataSource.migrateUserFromRealtimeDBToFirestoreDB(
                BearerToken(newToken).toString(),
                mapOf("uid" to uid)
            )

            val networkUtils = NetworkUtils()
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
                // The availability check reports through a lambda, so the enqueue may happen after
                // invoke has returned.
                availability.isAvailable { isAvailableResult ->
                    if (!isAvailableResult) {
                        callback(
                            Result.failure(
                                NetworkServiceError.ConnectionError(
                                    ConnectionFailure.BackendServerUnreachable
                                )
                            )
                        )
                        return@isAvailable
                    }

                    authResponse.enqueue(MigrateUserCallback(callback))
                }
            }
            // Stores the new call in the shared reference even when it was not enqueued, so
            // holders of that reference see the retried request.
            call.element = authResponse
        } catch (e: Throwable) {
            // Any exception while building the call or running the checks is reported as a Failure
            // and recorded.
            callback(Result.failure(NetworkServiceError.Failure(e)))
            Firebase.crashlytics.recordException(e)
        }
    }
}
