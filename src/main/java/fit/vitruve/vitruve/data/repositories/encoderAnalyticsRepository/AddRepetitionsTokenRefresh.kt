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

/**
 * This runs after a token refresh. On success it registers the token, builds a new call and
 * enqueues it after network and availability checks. On failure it reports the original error.
 */
internal class AddRepetitionsTokenRefresh(
    /**
     * CallBack set from the original [DefaultEncoderAnalyticsRepository.addRepetitions] function call.
     */
    private val callback: (Result<Any?>) -> Unit,

    /**
     * This is the slot for the async retrofit call once again in order for the call to be saved
     * after refresh.
     */
    private val call: Ref.ObjectRef<Call<ResponseBody>>,

    /**
     * The initial error to return if the refresh fails
     */
    private val error: Throwable,

    /**
     * The encoder analytics repository - provides the data source for the new network call
     */
    private val repository: DefaultEncoderAnalyticsRepository,

    /**
     * Token string used for the bearer authorization
     */
    private val token: String,

    /**
     * Encoder ID the repetitions are added to.
     */
    private val encoderId: String,

    /**
     * Repetition counts to add for the encoder.
     */
    private val repetitionsCount: RepetitionsCountEntity,
) : (Result<String>) -> Unit {
    /**
     * This will be invoked once the token has been refreshed.
     * @param result The token refresh result
     */
    override fun invoke(result: Result<String>) {
        // This runs only when the refresh succeeded. A Retrofit Call can be executed once, so a
        // new call is built below.
        result.getOrNull()?.let {
            try {
                // Registering the refreshed token as the FirebaseToken singleton
                registerSingleton(
                    FirebaseToken::class,
                    AddRepetitionsFirebaseTokenFactory(it),
                )

                val repAddCall = repository.encoderAnalyticsDataSource.addRepetitions(
                    BearerToken(it).toString(),
                    encoderId,
                    repetitionsCount,
                )

                // Checking for missing network
                if (!NetworkUtils().isNetworkAvailable()) {
                    // With no network the call is not enqueued, but it is still stored in the slot
                    // below.
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable),
                        ),
                    )
                } else {
                    // Checking if the API is reachable before calling
                    getInjected(AvailabilityRepository::class).isAvailable(
                        AddRepetitionsAvailabilityCheck(
                            callback,
                            repAddCall,
                        ),
                    )
                }

                // Saving the call
                call.element = repAddCall
            } catch (error: Throwable) {
                // Any throw from registration, building the call or the availability check is
                // reported as Failure, then recorded.
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }

        // Exactly one of the two blocks runs. A failed refresh reports the error given at
        // construction, not the refresh error.
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
