/*
 * Runs when a token refresh finishes and retries the athlete-exercises request with the new token.
 * On success it registers the token for FirebaseToken lookups and builds the Retrofit call with a
 * bearer header. It then checks device connectivity and backend availability before enqueuing, and
 * reports each failure to the same callback as a Result.failure. If the refresh itself failed, the
 * callback gets the error that caused the refresh.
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
import kotlin.jvm.internal.Ref

/**
 * callRef is a holder that receives the retried call, and error is the failure reported when no
 * new token arrives.
 */
internal class AthleteExercisesTokenRefresh(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<retrofit2.Call<List<ExerciseDto>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
) : (Result<String>) -> Unit {
    @Suppress("LongMethod", "ComplexMethod")
    override fun invoke(result: Result<String>) {
        result.onSuccess {
            try {
                // Registering before the call is built makes later FirebaseToken lookups go
                // through a factory holding the refreshed token.
                registerSingleton(FirebaseToken::class, FirebaseTokenFactory(it))
                val call = repository.exerciseServiceDataSource.athleteExercisesForTraining(BearerToken(it).toString())
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable),
                        ),
                    )
                } else {
                    getInjected(AvailabilityRepository::class)
                        .isAvailable { isAvailable ->
                            if (!isAvailable) {
                                callback(
                                    Result.failure(
                                        NetworkServiceError.ConnectionError(
                                            ConnectionFailure.BackendServerUnreachable,
                                        ),
                                    ),
                                )
                                return@isAvailable
                            }
                            call.enqueue(ExerciseListCallback(callback))
                        }
                }
                // Reached on every path that does not throw, including the offline one, so callRef
                // holds the new call even when it is never enqueued.
                callRef.element = call
            } catch (e: Throwable) {
                // Anything thrown while registering, building or checking becomes a generic
                // Failure and is also recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }.onFailure {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
