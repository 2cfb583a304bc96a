/*
 * Continues a create-training attempt after the bearer token has been refreshed. On a refreshed
 * token, it registers a provider for the new token, builds a fresh create call with it and sends
 * that call through the network and backend availability checks, delivering the result to the
 * original callback. On a refresh failure, it reports the error that triggered the refresh. The
 * built call is written into the shared callRef.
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

/**
 * Receives the result of a token refresh; on success the training creation
 * is sent again, on failure the original [error] is reported.
 */
class TrainingTokenRefreshCallback(
    private val callback: (result: Result<CreatedTrainingDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<CreatedTrainingDto>?>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val training: NewTrainingDto
) : (Result<String>) -> Unit {
    @Suppress("detekt.TooGenericExceptionCaught")
    override fun invoke(newToken: Result<String>) {
        newToken.onSuccess {
            try {
                // Registers a provider that returns the refreshed token for FirebaseToken, before
                // the new request is built.
                registerSingleton(
                    FirebaseToken::class,
                    NewFirebaseTokenProvider(it)
                )
                val call = repository.trainingServiceDataSource.createTraining(
                    bearerToken = BearerToken(it).toString(),
                    training = training
                )
                // Without a network, the call is built but never enqueued, and the callback fails
                // with NetworkUnavailable. Otherwise the availability check decides, through
                // TrainingAvailabilityCallback, whether the call is enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    getInjected<AvailabilityRepository>()
                        .isAvailable(
                            TrainingAvailabilityCallback(
                                callback = callback,
                                call = call
                            )
                        )
                }
                // The reference is updated after either branch, so it then holds the new call even
                // when that call was never sent.
                callRef.element = call
            } catch (exception: Throwable) {
                // Any throwable from registering, building the call or starting the checks is
                // reported as Failure and then recorded.
                callback(Result.failure(NetworkServiceError.Failure(cause = exception)))
                Firebase.crashlytics.recordException(exception)
            }
        }
        // Only one of onSuccess and onFailure runs for a given Result. A refresh failure reports
        // the error from the first attempt, and the refresh's own exception is dropped.
        newToken.onFailure {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
