/*
 * Handles the outcome of a token refresh that follows a failed create-from-template request. On
 * success it registers the new token as the FirebaseToken provider and builds a fresh request
 * carrying that token. It stores the call in callRef and runs it only when the device has a
 * network and the backend is reported available. An exception on that path ends in one failure for
 * the callback, and so does a failed refresh.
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

class ExerciseFromTemplateTokenRefresh(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val userId: String,
    private val newExerciseFromTemplateDto: NewExerciseFromTemplateDto
) : (Result<String>) -> Unit {
    override fun invoke(getNewFirebaseTokenResult: Result<String>) {
        getNewFirebaseTokenResult
            .onSuccess { newToken ->
                try {
                    registerSingleton(FirebaseToken::class, ExerciseFromTemplateTokenProvider(newToken))
                    // The header is built from newToken.
                    repository.exerciseServiceDataSource.createExerciseFromTemplate(
                        BearerToken(newToken).toString(),
                        userId,
                        newExerciseFromTemplateDto
                    ).also {
                        // With no network the call is still built and stored but never enqueued,
                        // and the callback gets NetworkUnavailable.
                        if (!NetworkUtils().isNetworkAvailable()){
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                                .let { failure -> Result.failure<ExerciseDto>(failure) }
                                .also(callback)
                        } else {
                            getInjected(AvailabilityRepository::class)
                                .isAvailable(ExerciseFromTemplateAvailabilityCallback(callback, it))
                        }
                    }.also {
                        // callRef receives the new call in both branches, so the holder of the ref
                        // sees the latest request.
                        callRef.element = it
                    }
                } catch (error: Throwable) {
                    // Building the request or starting the availability check can throw. The
                    // failure goes to the callback first, and the exception is recorded
                    // afterwards.
                    Result.failure<ExerciseDto>(
                        NetworkServiceError.Failure(error)
                    ).also(callback)
                    error.also(Firebase.crashlytics::recordException)
                }
            }
            .onFailure {
                Log.e("retrofit", "Could not refresh token")
                // The stored original error is reported, not the refresh failure passed to this
                // lambda.
                Result.failure<ExerciseDto>(error).also(callback)
            }
    }
}
