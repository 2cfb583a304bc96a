/*
 * Handles the outcome of a token refresh for a spreadsheet request. On success it registers the
 * new token as the injected FirebaseToken and builds a fresh spreadsheet call from the saved
 * request parameters. When the device reports a network, it passes that call to the availability
 * repository inside a SpreadsheetAvailabilityCallback. On failure it reports the original error.
 * The new call is written back into the shared Ref, so holders of that Ref see the current call.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.dataSources.services.TrainingServiceDataSource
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

import kotlin.Result

import kotlin.jvm.internal.Ref

import retrofit2.Call

// Retries the spreadsheet request once the token refresh has finished
class SpreadsheetTokenCallback(
    private val callback: (Result<SpreadsheetContent>) -> Unit,
    private val call: Ref.ObjectRef<Call<SpreadsheetContent>?>,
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

    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                // Registering before the call is built means later lookups of FirebaseToken return
                // the refreshed token.
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))
                val dataSource: TrainingServiceDataSource = repository.trainingServiceDataSource
                val spreadsheetCall = dataSource
                    .getSpreadsheetForTrainingDay(
                        BearerToken(newToken).toString(),
                        dayTimestampInMilliseconds,
                        exerciseUniqueName,
                        languageCode,
                        spreadsheetUnit.rawValue,
                        onlyConcentric,
                        forcedMainVelocityMetric?.rawValue
                    )
                if (NetworkUtils().isNetworkAvailable()) {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        SpreadsheetAvailabilityCallback(
                            callback = callback, call = spreadsheetCall
                        )
                    )
                } else {
                    // Without a network the request fails immediately and the availability check
                    // is skipped.
                    callback(Result.failure<Nothing>(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                }
                // The call is stored whether or not it was dispatched, including when the network
                // is unavailable.
                call.element = spreadsheetCall
            } catch (e: Throwable) {
                callback(Result.failure<Nothing>(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // On success exceptionOrNull is null, so this runs only for failed refreshes. The callback
        // then receives the error that triggered the refresh, while the refresh's own exception is
        // neither forwarded nor included in the log line.
        val exceptionOrNull = result.exceptionOrNull()
        if (exceptionOrNull != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure<Nothing>(error))
        }
    }

}
