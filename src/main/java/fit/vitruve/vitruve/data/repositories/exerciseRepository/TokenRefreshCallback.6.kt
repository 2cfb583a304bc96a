/*
 * Resumes an exercise download once a token refresh finishes. On success it registers the new
 * token and builds the download call with it as a bearer token. It passes that call to the
 * availability repository's check if the device has a network. On failure it logs and reports the
 * error given at construction.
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

class TokenRefreshCallback(
    val callback: (Result<Unit>) -> Unit,
    val ref: Ref.ObjectRef<Call<Unit>?>,
    val error: Throwable,
    val repository: DefaultExerciseRepository,
    val token: String,
    val userId: String,
    val templateFirebaseId: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                registerSingleton<FirebaseToken>(FirebaseTokenProvider(newToken))
                val call = repository.exerciseServiceDataSource.downloadExercise(
                        BearerToken(newToken).toString(),
                        userId, templateFirebaseId
                    )

                if (NetworkUtils().isNetworkAvailable()) {
                    getInjected<AvailabilityRepository>().isAvailable(AvailabilityCallback(callback, call))
                } else {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                }

                // The call is stored in ref on both branches, including when no network was found.
                ref.element = call
            } catch (e: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
                return
            }
        }

        // This is true only for a failed refresh, so a successful one never invokes the callback a
        // second time here.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
