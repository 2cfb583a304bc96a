package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import okhttp3.ResponseBody

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.encoder.AddRecordsEntity
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.Result
import kotlin.jvm.internal.Ref

import retrofit2.Call

/**
 * Retries an add-records request once a token refresh finishes; a failed refresh passes the
 * original error to the callback, not the refresh error.
 */
class DefaultEncoderAnalyticsRepositoryAddRecordsCallback(
    private val callback: (Result<ResponseBody>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ResponseBody>?>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderId: String,
    private val addRecordsEntity: AddRecordsEntity
) : Function1<Result<String>, Unit> {


    // This callback is called with the result of the token refresh.
    override fun invoke(result: Result<String>) {

        // A Result is either success or failure, so exactly one of the two branches below runs and
        // the callback is reached once per outcome.
        if (result.isSuccess) {

            // If there is no error, we can use the new token.
            val freshToken = result.getOrNull()!!
            // Anything thrown while registering the token or building the call lands in the catch
            // below.
            try {

                // Save the freshly obtained token in the dependency injector.
                registerSingleton(FirebaseToken::class, RefreshedFirebaseTokenProvider(freshToken))

                // Create a new network call to add the records.
                val call: Call<ResponseBody> =
                    repository.encoderAnalyticsDataSource.addRecords(
                        BearerToken(freshToken).toString(),
                        encoderId,
                        addRecordsEntity
                    )

                // Check that a network connection is available.
                val isConnectionAvailable = NetworkUtils().isNetworkAvailable()

                // If the connection is not available, notify the callback.
                if (!isConnectionAvailable) {
                    val networkError =
                        NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    // The call is created but not run here, yet callRef still receives it below.
                    callback(Result.failure(networkError))
                } else {

                    // Otherwise, check that the service is available.
                    val availabilityRepository =
                        getInjected(AvailabilityRepository::class)

                    // The call is handed over unrun; callRef is set only after isAvailable
                    // returns.
                    availabilityRepository.isAvailable(
                        AddRecordsAvailabilityHandler(
                            callback,
                            call
                        )
                    )
                }

                // Set the reference to the network call.
                callRef.element = call
            } catch (e: Throwable) {

                // In case of runtime failure, forward to callback and report to crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                // Reported after the callback is notified.
                Firebase.crashlytics.recordException(e)
            }
        }
        if (result.exceptionOrNull() != null) {

            // The token could not be refreshed; forward the original error to the callback.
            Log.e("retrofit", "Could not refresh token")
            // The refresh error itself is dropped.
            callback(Result.failure(error))
        }
    }
}
