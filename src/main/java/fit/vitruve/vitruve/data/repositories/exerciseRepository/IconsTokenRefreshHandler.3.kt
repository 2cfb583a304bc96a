/*
 * After a token refresh, retries the icons request with the new token, or passes the original
 * error on if the refresh failed. On success it builds the new call, checks the device network and
 * then backend availability, and enqueues the call only if both pass. It stores the call in the
 * shared callRef. Responses go through processIconResponse, so the error types match the first
 * attempt.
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
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Description: Completion handler invoked after a Firebase token refresh;
 *              registers the refreshed token and retries the icons request,
 *              or reports the original error if the refresh failed.
 */
internal class IconsTokenRefreshHandler(
    private val callback: (Result<List<ExerciseIconDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseIconDto>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val page: Int,
    private val limit: Int
) : Function1<Result<String>, Unit> {
    override fun invoke(result: Result<String>) {
        // Only one of onSuccess and onFailure runs, because a Result holds either a value or an
        // exception.
        result.onSuccess { newToken ->
            try {
                // The retry below builds its header from newToken directly through BearerToken,
                // not from this registered instance.
                registerSingleton { FirebaseToken(newToken) }
                val call = run {
                    // The call is created before the connectivity checks, so run returns it even
                    // when those checks fail and it is never enqueued.
                    val retriedCall = repository.exerciseServiceDataSource.icons(
                        BearerToken(newToken).toString(),
                        page,
                        limit
                    )
                    val networkUtils = NetworkUtils()
                    // The device network check is synchronous and fails fast with
                    // NetworkUnavailable. The backend check, which answers through a callback, is
                    // reached only if it passes.
                    if (!networkUtils.isNetworkAvailable()) {
                        val connectionError = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        callback(Result.failure(connectionError))
                    } else {
                        val availabilityRepo: AvailabilityRepository = getInjected()
                        availabilityRepo.isAvailable { isAvailable ->
                            if (!isAvailable) {
                                val connectionError = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                                callback(Result.failure(connectionError))
                            } else {
                                retriedCall.enqueue(object : Callback<List<ExerciseIconDto>> {
                                    override fun onResponse(call: Call<List<ExerciseIconDto>>, response: Response<List<ExerciseIconDto>>) {
                                        callback(processIconResponse(response))
                                    }
                                    override fun onFailure(call: Call<List<ExerciseIconDto>>, t: Throwable) {
                                        callback(Result.failure(when (t) {
                                            is UnknownHostException -> NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                                            is SocketTimeoutException -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                                            else -> NetworkServiceError.Failure(t)
                                        }))
                                    }
                                })
                            }
                        }
                    }
                    retriedCall
                }
                // Every branch that reaches this line updates callRef, including those that
                // reported a failure, so it points at the newest call object.
                callRef.element = call
            } catch (fatal: Throwable) {
                // Any exception thrown while building or starting the retry is reported as a
                // generic failure and recorded.
                callback(Result.failure(NetworkServiceError.Failure(fatal)))
                Firebase.crashlytics.recordException(fatal)
            }
        }
        result.onFailure { _ ->
            Log.e("retrofit", "Could not refresh token")
            // The refresh error is dropped, and the callback receives the error that triggered the
            // refresh.
            callback(Result.failure(error))
        }
    }
}
