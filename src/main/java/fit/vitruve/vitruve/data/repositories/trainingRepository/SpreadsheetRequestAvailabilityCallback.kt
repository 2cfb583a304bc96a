/*
 * Continues a spreadsheet request for a training day once the backend availability check answers.
 * When the server is reachable, the prepared call is enqueued with a response handler that is
 * given the same request parameters, the shared call reference and the repository. When it is not
 * reachable, a connection failure is built and routed by error type. Authorization and server
 * failures go through a token refresh that carries every parameter along, and any other error goes
 * straight to the caller.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.SpreadsheetContent
import fit.vitruve.vitruve.data.models.training.SpreadsheetUnit
import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import kotlin.jvm.internal.Ref

import retrofit2.Call

/**
 * Holds everything needed to rebuild the request; callRef is shared with the handlers created
 * below, so they can store a newer call in it.
 */
internal class SpreadsheetRequestAvailabilityCallback(
    private val call: Call<SpreadsheetContent>,
    private val callback: (result: Result<SpreadsheetContent>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<SpreadsheetContent>?>,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val dayTimestampInMilliseconds: Long,
    private val exerciseUniqueName: String,
    private val languageCode: String,
    private val spreadsheetUnit: SpreadsheetUnit,
    private val onlyConcentric: Boolean,
    private val forcedMainVelocityMetric: MainVelocityMetric?
): (Boolean) -> Unit {
    override fun invoke(isBackendServerAvailable: Boolean) {
        if(!isBackendServerAvailable) {
            val result = Result.failure<SpreadsheetContent>(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable))
            if(result.isSuccess) {
                callback(result)
            }
            // The error is taken out of the result so that its type can decide between a token
            // refresh and a direct failure.
            val resultException = result.exceptionOrNull()
            if(resultException != null) {
                // Authorization failures and server errors refresh the token and retry the request
                if(resultException is AuthenticationError.Unauthorized || (resultException is NetworkServiceError.InvalidResponse && (resultException.httpCode == 401 || resultException.httpCode in 500 until 600))) {
                    // The token callback receives the original error along with every request
                    // parameter.
                    getInjected<FirebaseAuthenticationDataSource>().refreshToken(
                        true,
                        SpreadsheetTokenCallback(
                            callback = callback,
                            call = callRef,
                            error = resultException,
                            repository = repository,
                            token = token,
                            dayTimestampInMilliseconds = dayTimestampInMilliseconds,
                            exerciseUniqueName = exerciseUniqueName,
                            languageCode = languageCode,
                            spreadsheetUnit = spreadsheetUnit,
                            onlyConcentric = onlyConcentric,
                            forcedMainVelocityMetric = forcedMainVelocityMetric
                        )
                    )
                } else {
                    // Errors of any other kind reach the caller unchanged, with no retry.
                    callback(Result.failure(resultException))
                }
            }
        } else {
            // The server is reachable, so the request is sent now, and its handler is handed the
            // same parameters and call reference.
            call.enqueue(
                SpreadsheetForTrainingDayCallback(
                    callback = callback,
                    callRef = callRef,
                    repository = repository,
                    token = token,
                    dayTimestampInMilliseconds = dayTimestampInMilliseconds,
                    exerciseUniqueName = exerciseUniqueName,
                    languageCode = languageCode,
                    spreadsheetUnit = spreadsheetUnit,
                    onlyConcentric = onlyConcentric,
                    forcedMainVelocityMetric = forcedMainVelocityMetric
                )
            )
        }
    }
}
