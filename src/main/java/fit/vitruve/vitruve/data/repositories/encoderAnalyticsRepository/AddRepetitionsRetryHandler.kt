/*
 * Retries an add-repetitions request with a refreshed token. A successful refresh registers
 * AddRepetitionsRetryTokenFactory and rebuilds the call with a bearer value. If the device is
 * online, the call goes to AddRepetitionsAvailabilityCheck, which enqueues it only when
 * availability is true. The rebuilt call is written back to the shared reference.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.RepetitionsCountEntity
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

internal class AddRepetitionsRetryHandler(
    val callback: (Result<Any>) -> Unit,
    val call: Ref.ObjectRef<Call<*>?>,
    val error: Throwable,
    val repository: DefaultEncoderAnalyticsRepository,
    val token: String,
    val encoderId: String,
    val entity: RepetitionsCountEntity
) : (Result<String>) -> Unit {
    override fun invoke(refresh: Result<String>) {
        refresh.onSuccess {
            try {
                registerSingleton(AddRepetitionsRetryTokenFactory(it))
                val newCall = repository.encoderAnalyticsDataSource.addRepetitions(
                    BearerToken(it).toString(),
                    encoderId,
                    entity
                )
                // When the device is offline, this returns before any availability lookup, so the
                // call is built but not sent.
                if (NetworkUtils().isNetworkAvailable().not()) {
                    val networkError = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(networkError))
                } else {
                    getInjected<AvailabilityRepository>().isAvailable(
                        AddRepetitionsAvailabilityCheck(callback, newCall)
                    )
                }
                // Written after dispatch, so a holder reading the reference after this method
                // returns sees the rebuilt call.
                call.element = newCall
            } catch (exception: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(exception)))
                Firebase.crashlytics.recordException(exception)
            }
        }
        // The refresh failure is only logged, and the callback receives the original error that
        // led to the retry.
        refresh.onFailure {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
