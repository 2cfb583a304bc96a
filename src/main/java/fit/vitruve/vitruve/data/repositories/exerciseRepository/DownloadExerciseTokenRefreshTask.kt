/*
 * Continues an exercise download after a token refresh. On success it registers the new token as
 * the FirebaseToken singleton and builds a new download call with the bearer form of that token.
 * It then checks the local network before backend availability and hands the call to
 * DownloadExerciseAvailabilityTask, and stores the new call in callRef. On a failed refresh it
 * logs and reports the error that originally triggered the refresh.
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

internal class DownloadExerciseTokenRefreshTask(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val userId: String,
    private val templateFirebaseId: String
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                val tokenProvider = DownloadExerciseTokenProvider(newToken = newToken)
                registerSingleton<FirebaseToken>(tokenProvider)
                val call = repository.exerciseServiceDataSource.downloadExercise(
                    BearerToken(newToken).toString(),
                    userId,
                    templateFirebaseId
                )
                // Without a local network the request ends here with NetworkUnavailable; the call
                // is built but not enqueued, yet it is still stored in callRef below.
                if (!NetworkUtils().isNetworkAvailable()) {
                    val error = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(error))
                } else {
                    val availabilityRepository = getInjected<AvailabilityRepository>()
                    val availabilityTask = DownloadExerciseAvailabilityTask(callback = callback, call = call)
                    availabilityRepository.isAvailable(callback = availabilityTask)
                }
                callRef.element = call
            } catch (error: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }
        result.exceptionOrNull()?.let { newError ->
            Log.e("retrofit", "Could not refresh token")
            // The callback gets the stored error, not newError from the refresh.
            callback(Result.failure(error))
        }
    }
    
}
