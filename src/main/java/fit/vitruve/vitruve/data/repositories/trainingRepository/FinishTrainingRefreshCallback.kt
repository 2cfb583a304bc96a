/*
 * Handles the outcome of a token refresh. On success it binds a provider of the new token, builds
 * a fresh call from the repository's data source, and passes it to
 * FinishTrainingAvailabilityCallback when the device reports a network. Without a network it
 * reports NetworkUnavailable instead. The new call is published through callRef to whoever shares
 * that reference. A failed refresh reports the error that triggered the refresh.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

// Repeats the finish-training request once the token has been refreshed.
class FinishTrainingRefreshCallback(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                // FirebaseToken is bound to a provider of the new token before the retry is built
                // or sent.
                registerSingleton(FirebaseToken::class, FinishTrainingTokenProvider(newToken))

                val call = repository.trainingServiceDataSource.finishTraining(
                    BearerToken(newToken).toString(),
                    trainingId
                )

                if (NetworkUtils().isNetworkAvailable()) {
                    val availabilityRepository: AvailabilityRepository =
                        getInjected(AvailabilityRepository::class)

                    availabilityRepository.isAvailable(
                        FinishTrainingAvailabilityCallback(callback, call)
                    )
                } else {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                }

                // This is set in both branches, even when no network was found, so the reference
                // always holds the newest call.
                callRef.element = call
            } catch (ex: Throwable) {
                // Any exception while registering, building or dispatching the call goes to the
                // callback and to Crashlytics, so the caller still gets a result.
                callback(Result.failure(NetworkServiceError.Failure(ex)))
                Firebase.crashlytics.recordException(ex)
            }
        }

        result.onFailure { _ ->
            Log.e("retrofit", "Could not refresh token")
            // The original error is passed on, so callers see why the refresh was needed rather
            // than why it failed.
            callback(Result.failure(error))
        }
    }
}
