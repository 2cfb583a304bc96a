/*
 * Continues a repetition upload once a token refresh finishes. On success it registers the new
 * token as the FirebaseToken singleton and builds a fresh addRepetitions call with it. It then
 * checks device connectivity and backend availability before sending, and stores the call in
 * callRef. On failure it logs and gives the callback the error supplied at construction, not the
 * refresh failure.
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
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import okhttp3.ResponseBody

import kotlin.jvm.internal.Ref

import retrofit2.Call

internal class AddRepetitionsTokenRefreshLambda(
    private val callback: (Result<ResponseBody>) -> Unit,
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
                // Registered before the new call is built, so code resolving FirebaseToken through
                // injection afterwards gets the refreshed value.
                registerSingleton(FirebaseToken::class) {
                    FirebaseToken(newToken)
                }
                val call = repository.encoderAnalyticsDataSource.addRepetitions(
                    BearerToken(newToken).toString(),
                    encoderId,
                    repetitionsCountEntity
                )
                // Device connectivity is checked first, and only then is AvailabilityRepository
                // asked; its answer decides in AddRepetitionsAvailabilityLambda whether the call
                // is enqueued.
                if (NetworkUtils().isNetworkAvailable()) {
                    getInjected(AvailabilityRepository::class)
                        .isAvailable(AddRepetitionsAvailabilityLambda(callback, call))
                } else {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        )
                    )
                }
                // callRef is updated whether or not the call ends up being sent.
                callRef.element = call
            } catch (e: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The error captured at construction is reported, not the throwable from the refresh.
            callback(Result.failure(error))
        }
    }
}
