/*
 * Handles the outcome of a token refresh for a pending tags request. A new token leads to a tags
 * call authorised with it, then a local network check, then a backend availability check through
 * TagsAvailabilityCallback, which enqueues the call with TagsResponseCallback. A failed refresh
 * ends the request with the error held from before the refresh. The caller hears back only through
 * callback, and callRef is updated so that it refers to the rebuilt call.
 */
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

class TagsRefreshHandler(
    private val callback: (Result<ExerciseTag>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseTag>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        // onSuccess and onFailure exclude each other on a Result, so exactly one of the two paths
        // below runs.
        result.onSuccess { newToken ->
            try {
                // Replaces the registered FirebaseToken provider with one bound to the new token
                // before the request is rebuilt.
                registerSingleton(
                    FirebaseToken::class,
                    TagsFirebaseTokenProvider(newToken)
                )

                // The request is authorised with newToken wrapped as a BearerToken string.
                val call =
                    repository.exerciseServiceDataSource.tags(BearerToken(newToken).toString())
                val utils = NetworkUtils()
                // With no local network the availability check is skipped and NetworkUnavailable
                // is reported immediately.
                if (utils.isNetworkAvailable()) {
                    (getInjected<AvailabilityRepository>(AvailabilityRepository::class))
                        .isAvailable(
                            TagsAvailabilityCallback(
                                callback,
                                call
                            )
                        )
                } else {
                    callback.invoke(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                }
                // Set whether or not the request was dispatched, so holders of callRef see the new
                // call instead of the failed one.
                callRef.element = call
            } catch (err: Throwable) {
                // Any throwable in this block becomes a Failure for the caller and is also
                // recorded in Crashlytics.
                callback.invoke(Result.failure(NetworkServiceError.Failure(err)))
                Firebase.crashlytics.recordException(err)
            }
        }
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // Passes on the error captured before the refresh, so the caller sees why the request
            // first failed.
            callback.invoke(Result.failure(error))
        }
    }
}
