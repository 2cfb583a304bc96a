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

import kotlin.Result

import kotlin.jvm.internal.Ref

import retrofit2.Call
import okhttp3.ResponseBody

/**
 * Runs when a token refresh finishes. On success it rebuilds the add-repetitions call and sends it
 * after network and backend checks. On failure it reports the original error.
 */
class AddRepetitionsTokenRefreshHandler(
    private val callback: (Result<ResponseBody>) -> Unit,
    private val ref: Ref.ObjectRef<Call<ResponseBody>>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderId: String,
    private val repetitionsCountEntity: RepetitionsCountEntity
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        // If the Firebase token refresh is successful, the service for sending repetitions is
        // retried
        if (result.isSuccess) {
            // This cannot throw, since isSuccess was checked.
            val newToken: String = result.getOrThrow()

            try {
                // The firebase token provider is updated with the newly retrieved token
                FirebaseTokenProvider(newToken).also {
                    // Each invoke of the registered provider yields a FirebaseToken built from
                    // newToken.
                    registerSingleton(FirebaseToken::class, it)
                }

                // A new call for sending the repetitions is created
                val newClient = repository.encoderAnalyticsDataSource.run {
                    addRepetitions(
                        BearerToken(newToken).toString(),
                        encoderId,
                        repetitionsCountEntity
                    )
                }

                // Checking the availability of the network and then of the backend service
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        callback = AddRepetitionsAvailabilityHandler(
                            callback, newClient
                        )
                    )
                }

                // The `call` variable is updated with the new call
                ref.element = newClient
            } catch (throwable: Throwable) {
                // A throw while registering, building the call or checking availability ends the
                // operation as Failure.
                callback(Result.failure(NetworkServiceError.Failure(throwable)))
                Firebase.crashlytics.recordException(throwable)
            }
        }

        // If the refresh of Firebase token failed, the repository operation is terminated with
        // an error
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            // The refresh failure itself is dropped; callback receives the error that caused the
            // refresh.
            callback(Result.failure(error))
        }
    }
}
