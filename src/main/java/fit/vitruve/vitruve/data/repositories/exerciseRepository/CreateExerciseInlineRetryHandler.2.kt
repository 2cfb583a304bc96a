/*
 * Retries template-based exercise creation after a token refresh. On a successful refresh it
 * registers a FirebaseToken provider holding the new token and rebuilds the call with that token
 * as bearer. It then runs the call only when the device has network and the availability
 * repository reports the backend up, with responses mapped by CreateExerciseAnyResultCallback. The
 * rebuilt call is stored in the shared callRef, and a failed refresh reports the error this
 * handler was created with.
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
import kotlin.Result
import kotlin.jvm.internal.Ref
import retrofit2.Call

class CreateExerciseInlineRetryHandler(
    private val callback: (Result<Any?>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val userId: String,
    private val newExerciseFromTemplateDto: NewExerciseFromTemplateDto
) : (Result<String>) -> Unit {
    override fun invoke(newTokenResult: Result<String>) {
        if (newTokenResult.isSuccess) {
            val newToken = newTokenResult.getOrThrow()
            try {
                // Registration happens first, so FirebaseToken lookups return the refreshed token
                // even if building or sending the call later fails.
                fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton(
                    FirebaseToken::class,
                    CreateExerciseRefreshedTokenProvider(
                        newToken
                    )
                )
                val call = repository.exerciseServiceDataSource.createExerciseFromTemplate(
                    BearerToken(token = newToken).toString(),
                    userId,
                    newExerciseFromTemplateDto
                )

                if (!NetworkUtils().isNetworkAvailable()) {
                    callback.invoke(Result.failure(
                        NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    ))
                } else {
                    getInjected(AvailabilityRepository::class)
                        .isAvailable(
                            CreateExerciseAnyResultAvailabilityHandler(
                                callback,
                                call
                            )
                        )
                }

                // This is set after the availability check has been started, and it is also set
                // when there was no network and the call was never sent.
                callRef.element = call
            } catch (e: Throwable) {
                callback.invoke(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // A Result is either success or failure, so exactly one of the two branches runs on each
        // invocation.
        if (newTokenResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback.invoke(Result.failure(error))
        }
    }
}
