/*
 * Continues a repetitions upload on the retry path once a token refresh finishes. A new token is
 * registered as the FirebaseToken provider and used to build an addRepetitions call. The call then
 * passes a device network check and a backend availability check, where RetryAvailabilityHandler
 * decides whether to send it. The call is also published through the shared callRef. A failed
 * refresh reports the error given at construction.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import okhttp3.ResponseBody
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.RepetitionsCountEntity
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

internal class AddRepetitionsRetryTokenHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ResponseBody>>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderId: String,
    private val repetitionsCountEntity: RepetitionsCountEntity
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                // Builds a RetryFirebaseTokenProvider through its constructor reference and
                // registers it, so FirebaseToken lookups through the injector are served from the
                // new token value.
                registerSingleton<FirebaseToken>(::RetryFirebaseTokenProvider.invoke(newToken))
                val call = repository.encoderAnalyticsDataSource.addRepetitions(
                    BearerToken(newToken).toString(),
                    encoderId,
                    repetitionsCountEntity
                )
                when {
                    // Without device network the call is built but never handed on, and the
                    // callback gets NetworkUnavailable at once.
                    NetworkUtils().isNetworkAvailable().not() -> {
                        val connectionFailure =
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        callback(Result.failure(connectionFailure))
                    }

                    else -> {
                        val availabilityRepository =
                            getInjected<AvailabilityRepository>()
                        availabilityRepository.isAvailable(
                            RetryAvailabilityHandler(
                                callback,
                                call
                            )
                        )
                    }
                }
                // Assigned after either branch, so callRef holds the call even when
                // NetworkUnavailable was already reported.
                callRef.element = call
            } catch (error: Throwable) {
                // Anything thrown while registering, building the call or checking availability
                // becomes a Failure for the callback and is then recorded to Crashlytics.
                val networkError = NetworkServiceError.Failure(error)
                callback(Result.failure(networkError))
                Firebase.crashlytics.recordException(error)
            }
        }
        result.onFailure { error ->
            Log.e("retrofit", "Could not refresh token")
            // this.error is the constructor's error, because the lambda parameter shadows it; the
            // refresh error goes no further than the fixed log line.
            callback(Result.failure(this.error))
        }
    }
}
