/*
 * Handles the result of a token refresh by retrying exercise creation with the new token. On
 * success, it registers the token for injection and builds a new call. It then checks the device
 * network and the backend availability, and enqueues the call with CreateExerciseResponseCallback
 * only if both pass. The built call is stored in the shared callRef. If the refresh fails, the
 * caller gets back the error that triggered the refresh.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.NewExerciseDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

class CreateExerciseTokenHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val userId: String,
    private val newExerciseDto: NewExerciseDto,
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        val callback = callback
        val callRef = callRef
        result
            .onSuccess { newToken ->
                try {
                    // Registering before the call is built means later lookups of FirebaseToken
                    // yield the refreshed token.
                    registerSingleton(FirebaseToken::class, NewFirebaseTokenProvider(newToken))
                    val dataSource = repository.exerciseServiceDataSource
                    val resultCall = dataSource.createNewExercise(
                        BearerToken(newToken).toString(),
                        userId,
                        newExerciseDto
                    )
                    // With no network, the call is built but never sent, and the failure is
                    // reported at once.
                    if (!NetworkUtils().isNetworkAvailable()) {
                        callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                    } else {
                        // The availability answer comes through this lambda; only a true answer
                        // leads to the call being enqueued.
                        getInjected(AvailabilityRepository::class).isAvailable {
                            if (!it) {
                                return@isAvailable callback.invoke(
                                    Result.failure(
                                        NetworkServiceError.ConnectionError(
                                            ConnectionFailure.BackendServerUnreachable
                                        )
                                    )
                                )
                            }

                            resultCall.enqueue(CreateExerciseResponseCallback(callback))

                        }
                    }
                    // The call is stored on both the no-network and the availability paths, so
                    // callRef holds it whenever no exception was thrown.
                    callRef.element = resultCall
                } catch (e: Throwable) {
                    // Any exception from registration, data-source access or building the call is
                    // wrapped as a generic Failure.
                    callback.invoke(Result.failure(NetworkServiceError.Failure(e)))
                    Firebase.crashlytics.recordException(e)
                }
            }
            .onFailure {
                Log.e("retrofit", "Could not refresh token")
                // The original error is passed on rather than the refresh failure, so the caller
                // sees the first cause.
                callback.invoke(Result.failure(error))
            }
    }
}
