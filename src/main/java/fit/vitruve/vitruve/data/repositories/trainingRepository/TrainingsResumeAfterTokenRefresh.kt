/*
 * Receives the outcome of a token refresh for a trainings request. On success it stores the new
 * token as the FirebaseToken singleton, rebuilds the trainings call with a Bearer header and the
 * saved query values, and checks the device network. After that check,
 * ResentTrainingsAvailabilityHandler decides whether to send the call. On failure it reports the
 * original request error.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call
import java.util.Date

class TrainingsResumeAfterTokenRefresh(
    private val callback: (Result<List<TrainingDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<TrainingDto>>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val exerciseUniqueName: String,
    private val fromDate: Date?,
    private val toDate: Date?,
    private val page: Int?,
    private val limit: Int?,
    private val descendingOrder: Boolean
) : (Result<String>) -> Unit {
    override fun invoke(refreshTokenResult: Result<String>) {
        if (refreshTokenResult.isSuccess) {
            val newToken = refreshTokenResult.getOrThrow()
            try {
                registerSingleton<FirebaseToken> { FirebaseToken(newToken) }
                val dataSource = repository.trainingServiceDataSource
                val newCall = dataSource.trainings(
                    bearerToken = BearerToken(newToken).toString(),
                    exerciseUniqueName = exerciseUniqueName,
                    fromDateInSeconds = fromDate?.let { it.time / 1000 },
                    toDateInSeconds = toDate?.let { it.time / 1000 },
                    page = page,
                    limit = limit,
                    descendingOrder = descendingOrder
                )
                // The device check runs first, so when offline the backend probe is skipped and
                // the new call is never sent.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(exception = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected<AvailabilityRepository>().isAvailable(ResentTrainingsAvailabilityHandler(callback = callback, call = newCall))
                }
                callRef.element = newCall
            } catch (T: Throwable) {
                // Any exception from registering, building or dispatching the call is reported as
                // a generic Failure and recorded to Crashlytics.
                callback(Result.failure(exception = NetworkServiceError.Failure(T)))
                Firebase.crashlytics.recordException(T)
            }
        }
        // A Result is either success or failure, so exactly one of the two blocks runs on each
        // invocation.
        if (refreshTokenResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(exception = error))
        }
    }
}
