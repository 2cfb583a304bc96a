/*
 * Handles the result of a token refresh for a failed exercise request. On success it registers the
 * new token as the FirebaseToken provider and builds a new exercise call with it. If the device
 * has network, it passes that call to RetryAvailabilityHandler through the injected
 * AvailabilityRepository; otherwise it reports a connection error. A failed refresh reports the
 * original error. Every outcome goes through the one Result<Any> callback, and the new call is
 * written into callRef.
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
import retrofit2.Call

// Retries the exercise request once a fresh Firebase token has been obtained.
class ExerciseTokenHandler(
    private val callback: (Result<Any>) -> Unit,
    private val callRef: kotlin.jvm.internal.Ref.ObjectRef<Call<ExerciseDto>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String
) : (Result<String>) -> Unit {
    override fun invoke(newTokenResult: Result<String>) {
        if (newTokenResult.isSuccess) {
            val newToken = newTokenResult.getOrThrow()

            try {
                // Registration comes first, so if it throws, no request is built and control goes
                // to the catch below.
                registerSingleton(
                    FirebaseToken::class,
                    RefreshedFirebaseTokenProvider(newToken)
                )

                val call = repository.exerciseServiceDataSource.exercise(
                    bearerToken = BearerToken(newToken).toString(),
                    exerciseId = exerciseId
                )
                if (!NetworkUtils().isNetworkAvailable()) {
                    this.callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    getInjected(AvailabilityRepository::class)
                        .isAvailable(RetryAvailabilityHandler(this.callback, call))
                }
                // The call is stored even when the network check failed and the call was never
                // enqueued, so callRef points at the new call whenever this line is reached.
                callRef.element = call

            } catch (e: Throwable) {
                // A throw from registration, call creation or the availability lookup is reported
                // as a generic Failure and recorded in Crashlytics, and callRef keeps its previous
                // value.
                this.callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // exceptionOrNull is null on success, so this runs only for a failed refresh. The caller
        // then gets the error that triggered the refresh, not the refresh failure itself.
        newTokenResult.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")

            this.callback(Result.failure(error))
        }
    }
}
