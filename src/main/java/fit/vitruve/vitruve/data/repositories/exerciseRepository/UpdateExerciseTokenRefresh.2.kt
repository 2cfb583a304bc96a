/*
 * Handles the result of a token refresh made after an exercise update failed. On success it
 * registers the new token for FirebaseToken and builds a new update call with the same exercise id
 * and fields. It then checks device connectivity and API availability before enqueuing that call.
 * Responses are mapped through handleUpdateExerciseResponse, and transport failures are mapped the
 * same way as in ExerciseUpdateCallback. The new call is stored in callRef for its holder. If the
 * refresh itself fails, the error that was passed in at construction is reported instead.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpdateExerciseTokenRefresh(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updatedFields: Map<String, Any?>
) : (Result<String>) -> Unit {

    // The call to refresh the token returned the new FirebaseToken
    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                // The FirebaseToken registration happens before the retry is attempted, so it
                // takes effect whatever the retry's outcome.
                registerSingleton(FirebaseToken::class) { FirebaseToken(newToken) }
                // This only creates the call, with the header built from
                // BearerToken(newToken).toString(); nothing is sent until enqueue below.
                val newCall: Call<ExerciseDto> = repository.exerciseServiceDataSource.updateExercise(
                    BearerToken(newToken).toString(), exerciseId, updatedFields
                )
                val networkUtils = NetworkUtils()
                // With no network, the request is never sent, but the call is still stored in
                // callRef below.
                if (!networkUtils.isNetworkAvailable()) {
                    val error = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(error))
                } else {
                    // Check VitruveAPI availability
                    getInjected(AvailabilityRepository::class).isAvailable { isAvailable: Boolean ->
                            if (!isAvailable) {
                                // If the API reports itself unavailable, the retry ends with
                                // BackendServerUnreachable and the request is never sent.
                                val apiError =
                                    NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                                callback(Result.failure(apiError))
                                return@isAvailable
                            }

                            // Shares handleUpdateExerciseResponse with ExerciseUpdateCallback, so
                            // a 401 on the retry yields AuthenticationError.Unauthorized from this
                            // callback.
                            newCall.enqueue(object : Callback<ExerciseDto> {
                                override fun onResponse(
                                    call2: Call<ExerciseDto>,
                                    response: Response<ExerciseDto>
                                ) {
                                    callback.invoke(handleUpdateExerciseResponse(response))
                                }

                                override fun onFailure(call2: Call<ExerciseDto>, t: Throwable) {
                                    // This uses the same exception-to-error mapping as
                                    // ExerciseUpdateCallback.onFailure.
                                    if (t is UnknownHostException) {
                                        //No DNS
                                        val error = NetworkServiceError.ConnectionError(
                                            ConnectionFailure.CannotResolveHost(
                                                t
                                            )
                                        )
                                        callback.invoke(Result.failure(error))
                                    } else if (t is SocketTimeoutException) {
                                        val error = NetworkServiceError.ConnectionError(
                                            ConnectionFailure.Timeout(
                                                t
                                            )
                                        )
                                        callback.invoke(Result.failure(error))
                                    } else {
                                        val error = NetworkServiceError.Failure(t)
                                        callback.invoke(Result.failure(error))
                                    }
                                }
                            })
                        }
                }
                // The assignment runs as soon as the availability check has been started. So
                // callRef can point at newCall before it is enqueued, and even when it is never
                // enqueued.
                callRef.element = newCall
            } catch (e: Throwable) {
                // An exception thrown while registering the token, building the call or starting
                // the checks is reported as a Failure and recorded in Crashlytics. In that case
                // callRef keeps its previous value.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }.onFailure {
            // The call to refresh the token failed, call back with the original error
            Log.e("retrofit", "Could not refresh token")
            // The refresh error itself is only logged; the caller receives the error that
            // triggered the refresh.
            callback(Result.failure(error))
        }
    }
}
