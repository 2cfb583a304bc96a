package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseTag
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

/**
 * Handles the result of the acquisition of a Firebase token.
 * @property callback Callback that holds the result of the service call.
 * @property callRef Reference to the tags call.
 * @property error Error passed to the callback if the token could not be refreshed.
 * @property repository Instance of [DefaultExerciseRepository].
 * @property token Token used to authorize the first tags request.
 */
class TagsTokenResultHandler(
    private val callback: (Result<ExerciseTag>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseTag>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
): (Result<String>) -> Unit {

    /**
     * A Result is either success or failure, so exactly one of the two blocks below runs.
     */
    override fun invoke(result: Result<String>)  {
        if (result.isSuccess) {
            val firebaseToken = result.getOrThrow()
            try {
                // The refreshed Firebase token is registered before the tags call is built.
                registerSingleton(FirebaseToken::class) { FirebaseToken(firebaseToken) }
                val tagsCall = repository.exerciseServiceDataSource.tags(
                    BearerToken(firebaseToken).toString()
                )
                // Without a network, the call is built but never enqueued, and the backend
                // availability check is skipped.
                if (!NetworkUtils().isNetworkAvailable())
                    callback(Result.failure(NetworkServiceError.ConnectionError(
                        ConnectionFailure.NetworkUnavailable
                    )))
                else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        TagsAvailabilityCallback(callback, tagsCall)
                    )
                }
                // This is stored whether or not the call was dispatched, so holders of callRef
                // always see the latest call.
                callRef.element = tagsCall

            } catch (e: Throwable) {
                // Any exception while building or dispatching the call is reported as a Failure
                // and logged.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // A failed token refresh reports the preset error, not the refresh exception.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
