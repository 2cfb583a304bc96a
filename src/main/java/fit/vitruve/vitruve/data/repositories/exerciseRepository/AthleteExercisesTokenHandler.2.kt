/*
 * Reacts to the outcome of a token refresh in one of two ways: it retries the athlete
 * training-history request, or it reports the failure that caused the refresh. On success it
 * registers the new token and builds a call with a bearer header. The call is enqueued only after
 * the device network check and then the backend availability check both pass, and each failed
 * check sends a connection error to the callback. The built call is written into the shared
 * callRef.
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

internal class AthleteExercisesTokenHandler(
	private val callback: (Result<List<ExerciseDto>>) -> Unit,
	private val callRef: Ref.ObjectRef<Call<List<ExerciseDto>>?>,
	private val error: Throwable,
	private val repository: DefaultExerciseRepository,
	private val token: String
) : (Result<String?>) -> Unit {

	override fun invoke(result: Result<String?>) {
		if (result.isSuccess) {
			val freshToken = result.getOrThrow()
			try {
				registerSingleton(FirebaseToken::class, FirebaseTokenProvider(freshToken))
				// A null refreshed token falls back to the token passed in, so the request still
				// carries a bearer value.
				val call = repository.exerciseServiceDataSource
					.athleteExercisesForTrainingHistory(BearerToken(freshToken ?: token).toString())

				if (!NetworkUtils().isNetworkAvailable()) {
					callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
				} else {
					getInjected(AvailabilityRepository::class).isAvailable { available ->
						if (!available) {
							callback(
								Result.failure(
									NetworkServiceError.ConnectionError(
										ConnectionFailure.BackendServerUnreachable
									)
								)
							)
							return@isAvailable
						}
						call.enqueue(ExerciseListCallback(callback))
					}
				}
				callRef.element = call
			} catch (e: Throwable) {
				callback(Result.failure(NetworkServiceError.Failure(e)))
				Firebase.crashlytics.recordException(e)
			}
		}
		// Runs only for a failed refresh; the refresh's own exception is logged but not passed on,
		// and the callback gets the error that triggered the refresh.
		result.exceptionOrNull()?.let {
			Log.e("retrofit", "Could not refresh token")
			callback(Result.failure(error))
		}
	}
}
