/*
 * Retries the icons request once a token refresh has produced a new token. On success it registers
 * the new token as the FirebaseToken provider and builds a new icons call for the same page and
 * limit. That call then has to pass a device network check and a backend availability check, after
 * which AvailabilityCallback enqueues it. If the refresh fails, the error that caused the refresh
 * is reported instead.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseIconDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.Result

import kotlin.jvm.internal.Ref

import retrofit2.Call

/**
 * callRef is shared with the creator of this object and receives the retried call; error is the
 * failure that triggered the refresh.
 */
internal class IconsTokenRefresh(
    private val callback: (Result<List<ExerciseIconDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseIconDto>>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val page: Int,
    private val limit: Int
) : (Result<String>) -> Unit {
    override fun invoke(it: Result<String>) {
        it.onSuccess { newToken ->
            try {
                // The injected FirebaseToken is replaced before the retry is sent, whether or not
                // the retry later succeeds.
                registerSingleton<FirebaseToken>(NewTokenProvider(newToken))
                val newCall = repository.exerciseServiceDataSource.icons(
                    BearerToken(newToken).toString(), page, limit
                )
                // With no device network the callback fails with NetworkUnavailable, and newCall
                // is created but never enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    getInjected<AvailabilityRepository>().isAvailable(
                        AvailabilityCallback(
                            callback,
                            newCall
                        )
                    )
                }
                // Runs in both branches right after the checks start, so callRef points at newCall
                // even before it is enqueued.
                callRef.element = newCall
            } catch (e: Throwable) {
                // An exception while registering, building the call or starting the checks is
                // reported as Failure and recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        it.onFailure { _ ->
            Log.e("retrofit", "Could not refresh token")
            // The refresh error itself is dropped; the caller sees the error that caused the
            // refresh.
            callback(Result.failure(error))
        }
    }
}
