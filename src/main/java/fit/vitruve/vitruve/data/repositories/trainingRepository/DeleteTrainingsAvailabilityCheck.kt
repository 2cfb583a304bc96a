/*
 * Continues a training delete once backend availability is known. It is invoked with the
 * availability flag and either enqueues the prepared Retrofit call with a
 * DeleteTrainingsForDayCallback or builds a failure result. On the unreachable path the failure is
 * classified, and only Unauthorized, or InvalidResponse with a 401 or 5xx code, goes on to a
 * forced token refresh. Every other error goes straight to callback. callRef, repository, token
 * and trainingsToDelete are passed unchanged to whichever callback is built.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingsToDeleteDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import java.net.HttpURLConnection
import kotlin.jvm.internal.Ref
import retrofit2.Call

/**
 * call is the already-built delete request, and callRef is the shared holder that both follow-up
 * callbacks receive.
 */
internal class DeleteTrainingsAvailabilityCheck(
    private val call: Call<Unit>,
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingsToDelete: TrainingsToDeleteDto

) : (Boolean) -> Unit {

    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            // On this path the error being classified is a ConnectionError wrapping
            // BackendServerUnreachable.
            val firstCallErrorLastResult = Result.failure<Unit>(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable))
            firstCallErrorLastResult.onSuccess {
                callback(firstCallErrorLastResult)
            }

            val firstCallError = firstCallErrorLastResult.exceptionOrNull()

            if (firstCallError != null) {
                // Unauthorized, 401 and 5xx responses fall through to a token refresh and retry
                when (firstCallError) {
                    is AuthenticationError.Unauthorized -> {

                    }
                    is NetworkServiceError.InvalidResponse -> {
                        // The range check covers 500 through 599; 401 is matched against
                        // HTTP_UNAUTHORIZED.
                        if (firstCallError.httpCode == HttpURLConnection.HTTP_UNAUTHORIZED || firstCallError.httpCode in 500..599) {

                        } else {
                            // Any other HTTP code, for example 404, is reported as it is, and no
                            // refresh is attempted.
                            callback(Result.failure(firstCallError))
                            return
                        }
                    }
                    else -> {
                        callback(Result.failure(firstCallError))
                        return
                    }

                }
                val authenticationService = getInjected<FirebaseAuthenticationDataSource>()
                // force = true is passed to refreshToken. The refresh action then retries the
                // delete with the same token and payload.
                authenticationService.refreshToken(force = true, callback = DeleteTrainingsForDayRefreshCallback(callback, callRef, firstCallError, repository, token, trainingsToDelete))
            }
            // Returning here means the unreachable path never enqueues call.
            return
        }
        // This shadows the constructor's callback; the original is passed into the new callback
        // along with the same repository, token and payload.
        val callback = DeleteTrainingsForDayCallback(callback, callRef, repository, token, trainingsToDelete)
        call.enqueue(callback)
    }
}
