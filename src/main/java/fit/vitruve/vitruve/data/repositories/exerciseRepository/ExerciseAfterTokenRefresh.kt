/*
 * Runs once a token refresh attempt finishes and, when it succeeds, requests the same exercise
 * again with the new token. It stores the refreshed token as the injected FirebaseToken supplier,
 * builds a new call through the repository's data source, and checks device and backend
 * connectivity before NetworkAvailabilityHandler enqueues the call. It then places the new call in
 * the shared Ref. A failed refresh reports the error that started the refresh.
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
import retrofit2.Call

class ExerciseAfterTokenRefresh(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val call: Ref.ObjectRef<Call<ExerciseDto>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()

            try {
                // Registered before the request is built, so code that resolves FirebaseToken
                // through injection from now on receives the refreshed token.
                registerSingleton(FirebaseToken::class, ExerciseRefreshedTokenSupplier(newToken))

                val newCall = repository.exerciseServiceDataSource.exercise(
                    BearerToken(newToken).toString(),
                    exerciseId
                )

                // With no device network the caller gets NetworkUnavailable at once and the new
                // call is never enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(
                        ConnectionFailure.NetworkUnavailable
                    )))
                } else {
                    getInjected<AvailabilityRepository>().isAvailable(
                        NetworkAvailabilityHandler(callback, newCall)
                    )
                }

                // Set in both branches, so the Ref holder sees the new call even when it was not
                // sent; an exception above leaves the previous call in place.
                call.element = newCall
            } catch (ex: Throwable) {
                callback(Result.failure(
                    NetworkServiceError.Failure(ex)
                ))
                Firebase.crashlytics.recordException(ex)
            }
        }

        // The original error is passed on rather than the refresh failure, so the caller learns
        // why the first request failed.
        if (result.isFailure) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
