/*
 * Handles the result of a token refresh after a spreadsheet request has failed. On success it
 * registers the new Firebase token, rebuilds the same spreadsheet request with it, and sends it
 * through the network and backend availability checks. On failure it reports the error that
 * started the refresh. The rebuilt call is written into the shared callRef, so whoever holds that
 * reference sees the retried call instead of the original.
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

import retrofit2.Call

import kotlin.jvm.internal.Ref

/**
 * The stored request parameters match the arguments of getSpreadsheetForTrainingDay, so the retry
 * repeats the failed request exactly. error is what gets reported if no new token is obtained.
 */
internal class SpreadsheetTokenRefreshCallback(
    private val callback: (Result<SpreadsheetContent>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<SpreadsheetContent>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val dayTimestampInMilliseconds: Long,
    private val exerciseUniqueName: String,
    private val languageCode: String,
    private val spreadsheetUnit: SpreadsheetUnit,
    private val onlyConcentric: Boolean,
    private val forcedMainVelocityMetric: MainVelocityMetric?
) : (Result<String>) -> Unit {
    override fun invoke(newTokenResult: Result<String>) {
        if (newTokenResult.isSuccess) {
            try {
                val newToken = newTokenResult.getOrThrow()
                // Register the refreshed Firebase token
                registerSingleton(FirebaseToken::class) {
                    FirebaseToken(newToken)
                }

                // Retry the same call
                val call = repository.trainingServiceDataSource.getSpreadsheetForTrainingDay(
                    BearerToken(newToken).toString(),
                    dayTimestampInMilliseconds,
                    exerciseUniqueName,
                    languageCode,
                    spreadsheetUnit.rawValue,
                    onlyConcentric,
                    forcedMainVelocityMetric?.rawValue
                )

                // With no network, the retry is never enqueued and the caller gets
                // NetworkUnavailable. Otherwise SpreadsheetAvailabilityCallback enqueues it only
                // if the backend is reachable.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    getInjected<AvailabilityRepository>().isAvailable(
                        SpreadsheetAvailabilityCallback(
                            callback,
                            call
                        )
                    )
                }
                callRef.element = call
            } catch (e: Throwable) {
                // Any exception while building or sending the retry is reported as a generic
                // Failure.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // A Result is either a success or a failure, so only one of the two branches runs. The
        // original error is reported here, not the exception from the refresh.
        if (newTokenResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
