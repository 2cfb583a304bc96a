/*
 * Handles the outcome of a token refresh during training creation. On success it registers the new
 * token as the FirebaseToken singleton and builds a fresh create-training call with it. It stores
 * that call in callRef, then either reports that no network is available or hands the call to an
 * availability check that enqueues it. On failure it reports the error given at construction.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.newTraining.CreatedTrainingDto
import fit.vitruve.vitruve.data.models.training.newTraining.NewTrainingDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

class TokenRefreshCallback(
    private val callback: (Result<CreatedTrainingDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<CreatedTrainingDto>?>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val training: NewTrainingDto
) : (Result<Any?>) -> Unit {
    override fun invoke(result: Result<Any?>) {
        if (result.isSuccess) {
            // Any throw here, such as a result that is not a String, reaches the caller as a
            // Failure and is recorded to Crashlytics.
            try {
                (result.getOrNull() as String)
                    .let { newToken -> registerSingleton<FirebaseToken>(NewFirebaseTokenProvider(newToken)) }
                repository
                    .trainingServiceDataSource
                    .createTraining(
                        BearerToken(result.getOrNull() as String).toString(),
                        training
                    )
                    .also {
                        // The network is checked only after the call is built, so callRef still
                        // receives the call even when it is never sent.
                        if (!NetworkUtils().isNetworkAvailable())
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.NetworkUnavailable
                                    )
                                )
                            )
                        else getInjected<AvailabilityRepository>()!!.isAvailable(
                            AvailabilityCheckCallback(callback, it)
                        )
                    }
                    .let {
                        // callRef is a shared mutable holder, so whoever created it sees the newly
                        // built call.
                        callRef.element = it
                    }
            }
            catch (error: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }
        // The exception is non-null only when the refresh failed; the caller then gets the error
        // passed to the constructor, not the refresh exception.
        result.exceptionOrNull()
            ?.run {
                Log.e("retrofit", "Could not refresh token")
                callback(Result.failure(error))
            }
    }
}
