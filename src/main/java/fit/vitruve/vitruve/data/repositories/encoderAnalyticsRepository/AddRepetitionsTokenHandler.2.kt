/*
 * Continues a repetitions upload after the first token refresh. On success it registers a
 * FirstFirebaseTokenProvider for the new token and builds an addRepetitions call with it. If the
 * device reports network, it passes the call and callback to FirstAvailabilityHandler through the
 * backend availability check. The call is published through the shared callRef. A failed refresh
 * reports the original error supplied to the constructor, and exceptions while preparing the call
 * are wrapped as NetworkServiceError.Failure and sent to Crashlytics.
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

internal class AddRepetitionsTokenHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ResponseBody>>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderId: String,
    private val repetitionsCountEntity: RepetitionsCountEntity
) :
    (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        // Local copies of the callback and callRef properties, captured by the onSuccess lambda
        // below; they refer to the same objects as the properties.
        val callback = callback
        val callRef = callRef
        result.onSuccess { newToken ->
            try {
                registerSingleton<FirebaseToken>(::FirstFirebaseTokenProvider.invoke(newToken))
                val call = repository.encoderAnalyticsDataSource.addRepetitions(
                    BearerToken(newToken).toString(),
                    encoderId,
                    repetitionsCountEntity
                )
                when {
                    // With no device network, NetworkUnavailable is reported and the built call is
                    // not passed to the availability check.
                    NetworkUtils().isNetworkAvailable().not() -> {
                        val connectionFailure =
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        callback(Result.failure(connectionFailure))
                    }

                    else -> {
                        val availabilityRepository =
                            getInjected<AvailabilityRepository>()
                        availabilityRepository.isAvailable(
                            FirstAvailabilityHandler(
                                callback,
                                call
                            )
                        )
                    }
                }
                // Runs after both branches, so the call is stored even when the connection failure
                // was already delivered.
                callRef.element = call
            } catch (error: Throwable) {
                val networkError = NetworkServiceError.Failure(error)
                // The callback is notified before the exception is recorded to Crashlytics.
                callback(Result.failure(networkError))
                Firebase.crashlytics.recordException(error)
            }
        }
        val function1 = callback
        result.onFailure { error ->
            Log.e("retrofit", "Could not refresh token")
            // function1 is the same callback; this.error is the constructor's error, not the
            // refresh error that the lambda parameter shadows.
            function1(Result.failure(this.error))
        }
    }
}
