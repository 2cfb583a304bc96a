/*
 * Handles the result of a token refresh made to retry an add-records upload. On success it
 * registers the new token for FirebaseToken and rebuilds the addRecords call with a bearer header.
 * It then checks device network and backend availability before RetryAvailabilityCallback enqueues
 * the call. On refresh failure it reports the error given at construction.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.encoder.AddRecordsEntity
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import okhttp3.ResponseBody
import retrofit2.Call

class TokenRefreshHandler(
    private val callback: (Result<ResponseBody>) -> Unit,
    private val callHolder: Ref.ObjectRef<Call<ResponseBody>>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderId: String,
    private val addRecordsEntity: AddRecordsEntity,
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            runCatching {
                // Registered before the request is built, so later lookups of FirebaseToken get
                // the new token even if this retry fails.
                registerSingleton(
                    FirebaseToken::class,
                    NewFirebaseTokenProvider(newToken)
                )

                val call = repository.encoderAnalyticsDataSource.addRecords(
                    BearerToken(newToken).toString(),
                    encoderId,
                    addRecordsEntity,
                )

                // No network means an immediate NetworkUnavailable failure, and the rebuilt call
                // is never enqueued.
                with(NetworkUtils()) {
                    if (!isNetworkAvailable()) {
                        callback.invoke(
                            Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable))
                        )
                    } else {
                        // A wrong registration makes this cast throw, which runCatching turns into
                        // NetworkServiceError.Failure.
                        val availability = getInjected(AvailabilityRepository::class) as AvailabilityRepository
                        availability.isAvailable(
                            RetryAvailabilityCallback(callback, call)
                        )
                    }
                }

                // Stored even when the network was unavailable, and only after the availability
                // check has been started.
                callHolder.element = call
            }.onFailure { error ->
                callback.invoke(Result.failure(NetworkServiceError.Failure(error)))
                // The exception is recorded after the callback has already received the failure.
                Firebase.crashlytics.recordException(error)
            }
        }

        // Exceptions inside the retry are handled by runCatching above; this branch covers only a
        // failed refresh.
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // Passes on the original error that triggered the refresh, not the refresh failure's
            // own exception.
            callback.invoke(Result.failure(error))
        }
    }

}
