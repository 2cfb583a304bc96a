/*
 * Continues a bulk delete of a day's trainings once a token refresh finishes. On success it
 * registers a FirebaseToken supplier for the new token and builds a fresh deleteTrainingsForDay
 * call with that bearer token. It then checks local network and backend availability through
 * DeleteTrainingsForDayConnectionCheck, and stores the new call in the shared callRef so the
 * holder can reach it. If the refresh fails, it reports the error that prompted the refresh, not
 * the refresh failure.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingsToDeleteDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.Result
import kotlin.jvm.internal.Ref

import retrofit2.Call

internal class DeleteTrainingsForDayRefreshCallback(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingsToDelete: TrainingsToDeleteDto,
): (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        result
            .onSuccess { newToken ->
                try {
                    // The new token is registered as the FirebaseToken singleton before the
                    // request is built, so it is in place even if the delete below fails.
                    registerSingleton(FirebaseToken::class, DeleteTrainingsForDayTokenSupplier(newToken = newToken))
                    val deleteCall =
                        repository.trainingServiceDataSource.deleteTrainingsForDay(
                            BearerToken(newToken).toString(),
                            trainingsToDelete,
                        )
                    // With no local network the callback fails with NetworkUnavailable and the
                    // backend check is skipped; the call is still stored in callRef afterwards.
                    if (!NetworkUtils().isNetworkAvailable())
                        callback(
                            Result.failure(
                                NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                            )
                        )
                    else
                        getInjected(AvailabilityRepository::class).isAvailable(
                            DeleteTrainingsForDayConnectionCheck(callback, deleteCall)
                        )
                    callRef.element = deleteCall
                } catch (throwable: Throwable) {
                    callback(Result.failure(NetworkServiceError.Failure(throwable)))
                    Firebase.crashlytics.recordException(throwable)
                }
            }
        // A Result is either success or failure, so exactly one of the two branches reaches the
        // callback.
        result
            .onFailure {
                Log.e("retrofit", "Could not refresh token")
                callback(Result.failure(error))
            }
    }
}
