/*
 * Resumes a delete-training attempt once a token refresh finishes. On success it registers the new
 * token, builds the delete call with it as the bearer, and, if the device has a network, asks
 * AvailabilityRepository whether the backend is reachable, with DeleteTrainingAvailabilityCallback
 * enqueueing the call. The built call is stored in callRef for whoever holds that reference. A
 * failed refresh reports the error given at construction instead.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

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

internal class DeleteTrainingTokenCallback(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String
): (Result<String>) -> Unit{

    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            try {
                val newToken = result.getOrThrow()
                // The refreshed token is registered as the FirebaseToken singleton through a
                // FirebaseTokenProvider.
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken = newToken))
                val call = repository.trainingServiceDataSource.deleteTraining(
                    bearerToken = BearerToken(newToken).toString(),
                    trainingId = trainingId
                )

                when (NetworkUtils().isNetworkAvailable()) {
                    true -> {
                        // This local shadows the constructor's DefaultTrainingRepository inside
                        // the branch.
                        val repository = getInjected(AvailabilityRepository::class)
                        repository.isAvailable(
                            callback = DeleteTrainingAvailabilityCallback(
                                callback = callback,
                                call = call
                        ))
                    }
                    false -> callback(Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.NetworkUnavailable
                    )))
                }
                // Assigned even when the network is unavailable, and only after the availability
                // request has been made.
                callRef.element = call
            } catch (error: Throwable) {
                // Any exception while registering the token or building the call is reported as
                // Failure and recorded.
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }

        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            // The refresh exception is only logged generically; the caller receives the error
            // passed at construction.
            callback(Result.failure(error))
        }
    }

}
