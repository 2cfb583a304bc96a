/*
 * Continues a delete-trainings request once a token refresh has finished. When the refresh
 * succeeds, it registers the new token as the FirebaseToken singleton and builds the delete call
 * with that token. It then enqueues the call only after both the device network check and the
 * AvailabilityRepository check pass. Every outcome reaches the caller through callback, and
 * DeleteTrainingsCallback maps the server's reply. A failed refresh reports the error given at
 * construction, not the refresh error.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingsToDeleteDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

class DeleteTrainingsAfterTokenRefresh(private val callback: (Result<Unit?>) -> Unit,private val callRef: Ref.ObjectRef<Call<Unit>?>, private val error: Throwable, private val repository: DefaultTrainingRepository, private val token: String, private val trainingsToDelete:TrainingsToDeleteDto): (Result<String>) -> Unit {

        override fun invoke(result: Result<String>)  {
            if (result.isSuccess) {
                // This local shadows the token property, so the registration and the bearer header
                // below both use the refreshed value.
                val token = result.getOrThrow()
                try {
                    // The token is registered before the call is built, so later FirebaseToken
                    // lookups get the refreshed token.
                    registerSingleton(FirebaseToken::class, FirebaseTokenFactory(token))
                    val call = repository.trainingServiceDataSource.deleteTrainingsForDay(
                        BearerToken(token).toString(),
                        trainingsToDelete
                    )
                    val networkUtils = NetworkUtils()
                    when {
                        // With no network, the call is still built but never enqueued, and the
                        // caller gets NetworkUnavailable.
                        !networkUtils.isNetworkAvailable() -> callback(
                            Result.failure(
                                NetworkServiceError.ConnectionError(
                                    ConnectionFailure.NetworkUnavailable
                                )
                            )
                        )

                        else -> getInjected(AvailabilityRepository::class).isAvailable { isAvailable ->
                            when {
                                !isAvailable -> callback(
                                    Result.failure(
                                        NetworkServiceError.ConnectionError(
                                            ConnectionFailure.BackendServerUnreachable
                                        )
                                    )
                                )

                                else -> call.enqueue(DeleteTrainingsCallback(callback))
                            }
                        }
                    }
                    // The call is stored in callRef whichever branch ran, including when it was
                    // never enqueued.
                    callRef.element = call
                } catch (e: Throwable) {
                    // Any throwable from registration, call construction or the checks is wrapped
                    // as Failure and also recorded to Crashlytics.
                    callback(Result.failure(NetworkServiceError.Failure(e)))
                    Firebase.crashlytics.recordException(e)
                }
            }
            // A Result is either success or failure, so only one of the two blocks runs.
            if (result.isFailure) {
                Log.e("retrofit", "Could not refresh token")
                callback(Result.failure(error))
            }
        }
    }
