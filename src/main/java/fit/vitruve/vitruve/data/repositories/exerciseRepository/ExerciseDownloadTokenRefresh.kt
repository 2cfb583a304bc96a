/*
 * Handles the result of a Firebase token refresh for an exercise download and retries the download
 * with the new token. On success it registers a provider for the new token and builds a new
 * download call from the repository's exercise service data source. It then checks the local
 * network and the backend availability, and ExerciseDownloadNetworkCheck enqueues the call if the
 * backend is available. On refresh failure the caller receives the error that caused the refresh,
 * not the refresh error.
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
 * Handles the token refresh result for exercise download: registers the refreshed token and retries the API call.
 */
class ExerciseDownloadTokenRefresh(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>?>,
    private val originalError: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val userId: String,
    private val templateFirebaseId: String
) : (Result<String>) -> Unit {
    override fun invoke(tokenResult: Result<String>) {
        tokenResult.fold(
            onSuccess = { newToken ->
                try {
                    // Later FirebaseToken lookups return newToken. The retry below also uses
                    // newToken.
                    registerSingleton(FirebaseToken::class, DownloadExerciseTokenProvider(newToken))
                    // The retry is authorized with a bearer value built from newToken.
                    val call = repository.exerciseServiceDataSource.downloadExercise(
                        BearerToken(newToken).toString(),
                        userId,
                        templateFirebaseId
                    )
                    val networkUtils = NetworkUtils()
                    // Without a local network the retry fails with NetworkUnavailable and the
                    // backend check is skipped. Otherwise the availability result decides whether
                    // the call is enqueued or fails with BackendServerUnreachable.
                    if (!networkUtils.isNetworkAvailable()) {
                        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                    } else {
                        getInjected(AvailabilityRepository::class).isAvailable(
                            ExerciseDownloadNetworkCheck(callback, call)
                        )
                    }
                    // callRef is updated on both branches, so anything reading the holder sees the
                    // new call even when it was never enqueued.
                    callRef.element = call
                } catch (e: Throwable) {
                    // Anything thrown while registering the provider, building the call or
                    // checking availability is reported as a Failure and recorded in Crashlytics.
                    // If the exception came before the assignment above, callRef keeps its
                    // previous value.
                    callback(Result.failure(NetworkServiceError.Failure(e)))
                    Firebase.crashlytics.recordException(e)
                }
            },
            onFailure = {
                Log.e("retrofit", "Could not refresh token")
                callback(Result.failure(originalError))
            }
        )
    }
}
