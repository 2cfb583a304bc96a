/*
 * Handles the result of a token refresh by retrying device creation with the new token. On success
 * it registers a FirebaseTokenSupplier for the token and builds a createDevice call with that
 * token as bearer. It enqueues the call with SaveEncoderCallback only after both the network check
 * and the backend availability check pass, and stores the call in callRef whatever those checks
 * give. On a failed refresh it logs and reports the error it was built with.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

internal class SaveEncoderTokenRefreshCallback(
    private val callback: (Result<EncoderEntity>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<EncoderEntity>>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderEntity: EncoderEntity
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            // Update token and retry the connection.
            val newToken = result.getOrNull()!!
            try {
                // Register the refreshed Firebase token.
                registerSingleton(FirebaseToken::class, FirebaseTokenSupplier(newToken))

                val call = repository.encoderAnalyticsDataSource.createDevice(
                    BearerToken(newToken).toString(),
                    encoderEntity
                )

                // Without a network the call is built but never enqueued, and the caller gets
                // NetworkUnavailable.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val repository = getInjected(AvailabilityRepository::class)
                    // The availability answer arrives through a lambda, and the request is
                    // enqueued only if that answer is true.
                    repository.isAvailable { available: Boolean ->
                        if (!available) {
                            callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                            return@isAvailable
                        }

                        val saveEncoderTokenCallback = SaveEncoderCallback(callback)
                        call.enqueue(saveEncoderTokenCallback)
                    }
                }

                // Runs as soon as isAvailable returns, so callRef can point at the new call before
                // the availability answer has arrived.
                callRef.element = call
            } catch (t: Throwable) {
                // Any exception while registering, building or dispatching is reported to the
                // caller and also recorded in Crashlytics.
                callback.invoke(Result.failure(NetworkServiceError.Failure(t)))
                Firebase.crashlytics.recordException(t)
            }
        }

        // A successful refresh carries no exception, so only a failed refresh reaches this block,
        // and it returns the original error rather than the refresh error.
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback.invoke(Result.failure(error))
        }
    }
}
