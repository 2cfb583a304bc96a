package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.UpdateCustomExerciseDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.Result

import kotlin.jvm.internal.Ref

import retrofit2.Call

/**
 * Handles token refresh, registers new token, and initiates a retry for editing a custom exercise.
 * Responsible for retrying the network request when a token refresh operation is successful.
 * If the token refresh fails, it notifies the callback of the original error which triggered
 * the token refresh.
 *
 * @param callback The callback function to be notified with the result of the network request.
 * @param call The reference to the current Retrofit call object for the network request.
 * @param error The original error that triggered the token refresh.
 * @param repository The reference to the instance of the [DefaultExerciseRepository] containing
 *  [ExerciseServiceDataSource] object.
 * @param token The user's token used in the first request.
 * @param exerciseId The ID of the exercise being edited.
 * @param updateCustomExerciseDto The DTO object containing the updated details of the exercise.
 */
class TokenRefreshCallback(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val call: Ref.ObjectRef<Call<ExerciseDto>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updateCustomExerciseDto: UpdateCustomExerciseDto,
) : (Result<String>) -> Unit {

    /**
     * Invoked with the result of the token refresh operation. If the refresh is successful, retries
     * the network request to edit the custom exercise. If the refresh fails, notifies the callback
     * of the original error.
     * @param result The result of the token refresh operation.
     */
    override fun invoke(result: Result<String>) {
        // The success and failure branches are mutually exclusive, because exceptionOrNull is
        // non-null only when isSuccess is false.
        if (result.isSuccess) { try {
            // This cannot throw, since isSuccess was checked just above.
            val newToken = result.getOrThrow()
            // Register the new token value in the DI container
            registerSingleton(FirebaseToken::class, NewTokenProvider(newToken))
            // A new Call is built because a Retrofit Call can only be executed once. The shared
            // reference is then pointed at it, even when it is never enqueued because the network
            // is unavailable.
            repository.exerciseServiceDataSource.editCustomExercise(
                BearerToken(newToken).toString(),
                exerciseId,
                updateCustomExerciseDto
            ).also { newCall ->
                if (!NetworkUtils().isNetworkAvailable()) { callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    )
                ) } else { getInjected(AvailabilityRepository::class)
                    .isAvailable(EnqueueWhenAvailable(callback, newCall)) }; call.element = newCall }
        } catch (exception: Throwable) { callback(Result.failure(NetworkServiceError.Failure(exception)))
            // Any exception raised while registering, building or dispatching the retry is
            // reported as Failure and recorded.
            Firebase.crashlytics.recordException(exception) } }
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            // The caller receives the error that triggered the refresh, not the refresh failure
            // itself.
            callback(Result.failure(error)) } } }
