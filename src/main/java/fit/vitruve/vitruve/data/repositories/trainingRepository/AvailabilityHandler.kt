/*
 * Continues a backend-availability check for the repetitions request. When the backend is
 * reachable, it sends the prepared call with LastThreeHighestMeanPropulsiveVelocityCallback.
 * Otherwise it builds a BackendServerUnreachable error and classifies it: the error either goes
 * straight to the callback or leads to a forced token refresh through
 * FirebaseAuthenticationDataSource, whose outcome RefreshedTokenHandler handles.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.RepetitionDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import java.math.BigDecimal

import kotlin.jvm.internal.Ref

import retrofit2.Call

/**
 * Holds the request parameters, the token and the shared callRef so that either follow-up handler
 * can rebuild or track the request on its own.
 */
internal class AvailabilityHandler(
    private val call: Call<List<RepetitionDto>>,
    private val callback: (Result<Any?>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<RepetitionDto>>>,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val userId: String,
    private val exerciseUniqueName: String,
    private val liftWeight: BigDecimal
) : (Boolean) -> Unit {
    override operator fun invoke(isOk: Boolean) {
        // A false isOk means the backend could not be reached, and the branch ends in an early
        // return so the prepared call is never sent.
        if (!isOk) {
            val error =
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            val result = Result.failure<Any?>(error)
            if (result.isSuccess) callback(result)
            val error_ = result.exceptionOrNull()
            if (error_ != null) {
                // only authentication and server errors trigger a token refresh
                if (error_ !is AuthenticationError.Unauthorized &&
                    (error_ as? NetworkServiceError.InvalidResponse)?.httpCode != 401 &&
                    (error_ as? NetworkServiceError.InvalidResponse)?.httpCode !in 500..599
                ) {
                    // Any error outside those classes goes to the callback unchanged. This
                    // includes an error whose cast to InvalidResponse gives a null httpCode, since
                    // null is neither 401 nor in 500..599.
                    callback(Result.failure(error_))
                } else {
                    val repo = getInjected(FirebaseAuthenticationDataSource::class)
                    // With force set, a new token is requested even if one is cached.
                    // RefreshedTokenHandler gets the original error so it can report it if the
                    // refresh fails.
                    repo.refreshToken(
                        force = true,
                        RefreshedTokenHandler(
                            callback,
                            callRef,
                            error_,
                            repository,
                            token,
                            userId,
                            exerciseUniqueName,
                            liftWeight
                        )
                    )
                }
            }
            return
        }

        // Backend reachable: the prepared call is sent, and
        // LastThreeHighestMeanPropulsiveVelocityCallback handles the response.
        call.enqueue(
            LastThreeHighestMeanPropulsiveVelocityCallback(
                callback,
                callRef,
                repository,
                token,
                userId,
                exerciseUniqueName,
                liftWeight
            )
        )
    }
}
