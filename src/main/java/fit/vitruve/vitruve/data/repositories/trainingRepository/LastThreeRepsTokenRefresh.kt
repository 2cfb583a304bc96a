/*
 * Finishes a repetitions request whose token had to be refreshed. On a new token it registers a
 * FirebaseToken factory, rebuilds the request with that bearer token, and sends it only if the
 * device is online and AvailabilityRepository confirms the backend. Every path ends with a Result
 * for callback, here or later in the response callback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.RepetitionDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import java.math.BigDecimal

import kotlin.jvm.internal.Ref

import retrofit2.Call

internal class LastThreeRepsTokenRefresh(
	private val callback: (Result<List<RepetitionDto>>) -> Unit,
	private val callRef: Ref.ObjectRef<Call<List<RepetitionDto>>>,
	private val error: Throwable,
	private val repository: DefaultTrainingRepository,
	private val token: String,
	private val userId: String,
	private val exerciseUniqueName: String,
	private val liftWeight: BigDecimal
) : (Result<String>) -> Unit {
	
	/**
	 * A Result is either success or failure, so exactly one of the two branches runs on each call.
	 */
	override fun invoke(newTokenResult: Result<String>) {
		if (newTokenResult.isSuccess) {
			val newToken = newTokenResult.getOrNull()!!
			try {
				registerSingleton(FirebaseToken::class, LastThreeRepsTokenRefreshFirebaseToken(newToken = newToken))
				// This only builds the request; it is enqueued later, once both availability
				// checks pass.
				val call = repository.trainingServiceDataSource.lastThreeHighestMeanPropulsiveVelocityRepetitions(bearerToken = BearerToken(newToken).toString(), userId = userId, exerciseUniqueName = exerciseUniqueName, liftWeight = liftWeight)
				
				if (NetworkUtils().isNetworkAvailable()) {
					getInjected(AvailabilityRepository::class).isAvailable(
						LastThreeRepsTokenRefreshAvailability(
							callback = callback,
							call = call
						)
					)
				} else {
					callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
				}
				// This runs after the network decision, so callRef holds the new call even when it
				// was never enqueued because the device was offline.
				callRef.element = call
			} catch (failure: Throwable) {
				// Any exception from registering, building or dispatching is wrapped in
				// NetworkServiceError.Failure and also recorded in Crashlytics.
				callback.invoke(Result.failure(NetworkServiceError.Failure(failure)))
				Firebase.crashlytics.recordException(failure)
			}
		}
		
		if (newTokenResult.exceptionOrNull() != null) {
			Log.e("retrofit", "Could not refresh token")
			// This reports the error passed in at construction, not the refresh failure itself.
			callback.invoke(Result.failure(error))
		}
	}
}
