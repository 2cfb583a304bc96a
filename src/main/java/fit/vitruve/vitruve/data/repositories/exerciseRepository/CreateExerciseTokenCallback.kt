package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.NewExerciseFromTemplateDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

/**
 * CreateExerciseTokenCallback is responsible for handling the response after refreshing the user's authentication token,
 * then proceeding with the exercise creation process.
 *
 * @param callback The final callback to handle the result of the exercise creation.
 * @param callRef A mutable reference to the current API call.
 * @param error The original error that triggered the token refresh.
 * @param repository The exercise repository responsible for storing data.
 * @param token The current Bearer token of the user.
 * @param userId The user's unique ID.
 * @param dto The data transfer object (DTO) representing the new exercise to be created.
 */
class CreateExerciseTokenCallback(
    private val callback: (Result<Any?>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val userId: String,
    private val dto: NewExerciseFromTemplateDto
) : (Result<String>) -> Unit {

    /**
     * Invokes the callback after refreshing the user's Firebase token.
     *
     * @param result The result of the token refresh. If successful, it contains the newly refreshed token.
     */
    override fun invoke(result: Result<String>) {
        // The callback receives one result per path: a network failure, the availability outcome,
        // a setup failure, or the original error when the refresh failed.
        val finalCallback = callback

        if (result.isSuccess){
            // Cannot throw here, because the success check above guarantees a value.
            val newToken = result.getOrThrow()
            try {
                // Register the refreshed token.
                registerSingleton(
                    FirebaseToken::class,
                    CreateExerciseTokenProvider(newToken)
                )

                // Create a new API call.
                val updatedCall = repository.exerciseServiceDataSource.createExerciseFromTemplate(
                    BearerToken(newToken).toString(),
                    userId,
                    dto
                )

                // The device network is checked before the backend availability check, so an
                // offline device reports NetworkUnavailable without running that check.
                val networkUtils = NetworkUtils()

                if (!networkUtils.isNetworkAvailable()) {
                    finalCallback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    // Only when the network is present is the prepared call handed to the
                    // availability check, which enqueues it or reports BackendServerUnreachable.
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    // Check backend server availability before creating
                    availabilityRepository.isAvailable(
                        CreateExerciseAvailabilityCallback(
                            finalCallback,
                            updatedCall
                        )
                    )
                }

                // Update the mutable call reference.
                callRef.element = updatedCall

            } catch (error: Throwable) {
                // Report any errors during the new API call setup.
                finalCallback(Result.failure(NetworkServiceError.Failure(error)))
                // This runs after the failure was passed to the callback, so reporting does not
                // delay the caller.
                Firebase.crashlytics.recordException(error)
            }
        }

        // If the refresh failed, log it and propagate the original error.
        if (result.exceptionOrNull() != null) {
            // A Result is either success or failure, so this branch and the success branch above
            // never both run.
            Log.e("retrofit", "Could not refresh token")
            finalCallback(Result.failure(error))
        }
    }
}
