/*
 * Resumes a delete-trainings request once a token refresh has finished. On success it registers
 * the new token, rebuilds the delete call with a bearer header, and sends it only after both the
 * device network check and the server availability check pass. Outcomes reach callback as Result
 * values, and the rebuilt call is written into callRef. If the refresh fails, callback gets the
 * error that caused the refresh, not the refresh error.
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
import kotlin.jvm.internal.Ref
import retrofit2.Call

/**
 * The refresh outcome arrives as Result<String>, and trainingsToDelete is sent unchanged in the
 * rebuilt request.
 */
internal class DeleteTrainingsTokenHandler (
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val originalError: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingsToDelete: TrainingsToDeleteDto
) : (Result<String>) -> Unit {
    override operator fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                registerSingleton(FirebaseToken::class, FirebaseTokenFactory(newToken))

                // The call is built before the connectivity checks run. It is stored in callRef
                // even when a check fails and the call is never enqueued.
                val newCall = repository.trainingServiceDataSource.deleteTrainingsForDay(
                    BearerToken(newToken).toString(),
                    trainingsToDelete = trainingsToDelete
                )

                val networkUtils = NetworkUtils()
                if (!networkUtils.isNetworkAvailable()) {
                    callback(Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.NetworkUnavailable
                        )
                    ))
                } else {
                    // Check if server is responding before trying (refreshed token case)
                    val availabilityRepository = getInjected(AvailabilityRepository::class)

                    availabilityRepository.isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(Result.failure(
                                NetworkServiceError.ConnectionError(
                                    ConnectionFailure.BackendServerUnreachable
                                )
                            ))
                            return@isAvailable
                        }

                    // Response handling is passed to DeleteTrainingsCallback with the same
                    // callback.
                    newCall.enqueue(DeleteTrainingsCallback(callback))
                    }
                }

                callRef.element = newCall
            } catch (e: Throwable) {
                // An exception from registration, from building the call or from the checks
                // becomes a Failure. Callback is told before Crashlytics records it.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // Runs only when the refresh failed. The refresh error is logged and dropped, and
        // originalError is returned instead.
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(originalError))
        }
    }
}
