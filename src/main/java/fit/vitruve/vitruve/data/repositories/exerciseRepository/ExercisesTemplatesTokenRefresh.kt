/*
 * Handles the result of a token refresh for the exercise-templates request. On success it
 * registers the new token as the FirebaseToken singleton and builds a new call with it. It then
 * either reports that no network is available or hands the call to AvailabilityRepository through
 * ExercisesTemplatesAvailabilityCheck. On failure it passes the originally stored error to the
 * callback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseTemplateDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

internal class ExercisesTemplatesTokenRefresh(
    private val callback: (Result<List<ExerciseTemplateDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseTemplateDto>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : (Result<String>) -> Unit {
    override fun invoke(firebaseResult: Result<String>) {
        // Only a successful result yields a token here. The exceptionOrNull block below covers the
        // failed case, so exactly one of the two blocks runs.
        firebaseResult.takeIf { it.isSuccess }?.getOrThrow()?.let {
            try {
                registerSingleton(FirebaseToken::class, FirebaseTokenSupplier(it))
                val response = repository.exerciseServiceDataSource
                    .exercisesTemplates(BearerToken(it).toString())
                when {
                    !NetworkUtils().isNetworkAvailable() ->
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.NetworkUnavailable,
                        ).let {
                            Result.failure<List<ExerciseTemplateDto>>(it)
                        }.let {
                            callback(it)
                        }
                    else -> getInjected(AvailabilityRepository::class).isAvailable(
                        ExercisesTemplatesAvailabilityCheck(callback, response)
                    )
                }
                // The ref is updated even when the network check has already reported a failure,
                // so it holds the call built from the latest token.
                callRef.element = response
            } catch (e: Throwable) {
                // Any exception while building or dispatching the call is reported as a generic
                // Failure and then recorded to Crashlytics.
                Result.failure<List<ExerciseTemplateDto>>(
                    NetworkServiceError.Failure(e)
                )
                    .let { callback(it) }
                e.let(Firebase.crashlytics::recordException)
            }
        }
        firebaseResult.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            // The caller receives the error that triggered the refresh, not the refresh's own
            // exception.
            callback(Result.failure<List<ExerciseTemplateDto>>(error))
        }
    }
}
