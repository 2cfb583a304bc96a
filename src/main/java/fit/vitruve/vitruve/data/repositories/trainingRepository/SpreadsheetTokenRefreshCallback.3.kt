/*
 * Handles the outcome of a token refresh for a spreadsheet request. On success it registers the
 * new token, rebuilds the request with it, checks the local network and then backend availability,
 * and stores the new call in the shared reference. On failure, the caller gets an error instead.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.SpreadsheetContent
import fit.vitruve.vitruve.data.models.training.SpreadsheetUnit
import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

/**
 * Keeps the failure that prompted the refresh in error, so a failed refresh reports that failure
 * instead of the refresh's own exception.
 */
internal class SpreadsheetTokenRefreshCallback(
    private val callback: (result: Result<SpreadsheetContent>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<SpreadsheetContent>?>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val dayTimestampInMilliseconds: Long,
    private val exerciseUniqueName: String,
    private val languageCode: String,
    private val spreadsheetUnit: SpreadsheetUnit,
    private val onlyConcentric: Boolean,
    private val forcedMainVelocityMetric: MainVelocityMetric?
): (result: Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                // Registering first means code that resolves FirebaseToken afterwards receives the
                // refreshed value.
                registerSingleton<FirebaseToken>(UserFirebaseTokenProvider(newToken = newToken))
                val call = repository.trainingServiceDataSource.getSpreadsheetForTrainingDay(
                    BearerToken(newToken).toString(),
                    dayTimestampInMilliseconds,
                    exerciseUniqueName,
                    languageCode,
                    spreadsheetUnit.rawValue,
                    onlyConcentric,
                    forcedMainVelocityMetric?.rawValue
                )
                val networkUtils = NetworkUtils()
                // Without a network, the availability check is skipped and a NetworkUnavailable
                // failure is reported at once.
                if (!networkUtils.isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    // The availability handler enqueues the rebuilt call only if the backend
                    // answers as reachable.
                    getInjected<AvailabilityRepository>().isAvailable(
                        SpreadsheetNetworkAvailabilityCallback(
                            callback = callback,
                            call = call
                        )
                    )
                }
                // The call is stored after either branch, so the shared reference holds the newest
                // request even when it was never sent.
                callRef.element = call
            } catch (error: Throwable) {
                // Any exception while building or dispatching is reported as a generic failure and
                // recorded.
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }
        // Only one of this block and the success branch runs, since a Result is either a success
        // or a failure.
        if(result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
