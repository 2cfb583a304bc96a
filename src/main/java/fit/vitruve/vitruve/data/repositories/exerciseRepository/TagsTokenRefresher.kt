/*
 * Resumes a tags request after a token refresh. With a new token, it registers that token as the
 * injected FirebaseToken and builds a tags call with a bearer header. That call goes to
 * AvailabilityEnqueuer once the network check passes. The new call is stored in the shared
 * reference. If the refresh fails, the callback receives the original error given at construction,
 * not the refresh failure.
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

class TagsTokenRefresher(
    private val callback: (Result<ExerciseTag>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseTag>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            try {
                val newToken = result.getOrThrow()
                // Registration comes before the call is built, so later FirebaseToken lookups
                // return the new token even if this request fails.
                registerSingleton(FirebaseToken::class, FirebaseTokenFactory(newToken))
                val bearerToken = BearerToken(newToken)
                val call = repository.exerciseServiceDataSource.tags(bearerToken.toString())
                // With no network, the failure is reported directly and the availability check is
                // skipped; the call is still stored below.
                if (!NetworkUtils().isNetworkAvailable())
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        )
                    )
                else
                    getInjected(AvailabilityRepository::class).isAvailable(
                        AvailabilityEnqueuer(
                            callback,
                            call
                        )
                    )
                callRef.element = call
            } catch (throwable: Throwable) {
                // Any exception while setting up the request is reported as a generic Failure and
                // also recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(throwable)))
                Firebase.crashlytics.recordException(throwable)
            }
        }
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }

}
