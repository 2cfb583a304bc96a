/*
 * Continues a create-from-template request once a token refresh reports its outcome. On success it
 * registers a provider of the new token under FirebaseToken and rebuilds the call with a bearer
 * header from that token. It sends the call only when the network is up and the
 * AvailabilityRepository reports the backend reachable. On failure it passes on the error that
 * caused the refresh.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.NewExerciseFromTemplateDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

class TokenRefreshHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val userId: String,
    private val dto: NewExerciseFromTemplateDto
): (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()

            try {
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))
                // The call is built before the network check so it can be stored in callRef on
                // both branches.
                val newCall = repository.exerciseServiceDataSource.createExerciseFromTemplate(
                    BearerToken(newToken).toString(),
                    userId,
                    dto
                )
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        )
                    )
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)

                    availabilityRepository.isAvailable(AvailabilityCheckCallback(callback, newCall))
                }

                // Updates the shared reference so its holder sees the rebuilt call, even when the
                // network was unavailable and the call was never sent.
                callRef.element = newCall
            } catch (e: Throwable) {
                // Any throw from registration, call creation, the network check or the injection
                // lookup ends as a Failure and is recorded.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        if (result.isFailure) {
            Log.e("retrofit", "Could not refresh token")
            // The caller gets the original error, not the refresh failure, which is only logged.
            callback(Result.failure(error))
        }
    }
}
