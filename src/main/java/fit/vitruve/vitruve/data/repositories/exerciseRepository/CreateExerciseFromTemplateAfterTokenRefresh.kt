/*
 * Handles the result of a token refresh for creating an exercise from a template. On success it
 * registers the new token as the FirebaseToken singleton and builds the create call with the new
 * bearer. It then checks the device network and then backend availability before enqueueing the
 * call with CreateExerciseFromTemplateCallback. On refresh failure it reports the original error
 * it was given. Anything thrown while building or checking is reported as
 * NetworkServiceError.Failure and recorded to Crashlytics.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.NewExerciseFromTemplateDto
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

/**
 * Meant to be run once a token refresh completes; error is the failure that led to the refresh,
 * and it is what the caller gets if the refresh itself fails.
 */
class CreateExerciseFromTemplateAfterTokenRefresh(
	private val callback:  (Result<ExerciseDto>) -> Unit,
	private val callRef:  Ref.ObjectRef<Call<ExerciseDto>?>,
	private val error: Throwable,
	private val repository: DefaultExerciseRepository,
	private val token: String,
	private val userId: String,
	private val dto: NewExerciseFromTemplateDto
  ) : Function1<Result<String>, Unit> {

	override fun invoke(result: Result<String>) {
	  if (result.isSuccess) {
		val newToken = result.getOrThrow()

		try {
		  // Register the refreshed token.
		  registerSingleton(FirebaseToken::class) {
			return@registerSingleton FirebaseToken(newToken)
		  }
		  val call = repository.exerciseServiceDataSource.createExerciseFromTemplate(
			BearerToken(newToken).toString(),
			userId,
			dto
		  )
		  if (!NetworkUtils().isNetworkAvailable()) {
			callback(
			  Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable))
			)
		  } else {
			val availabilityRepository = getInjected(
			  AvailabilityRepository::class
			)
			availabilityRepository.isAvailable { isAvailable ->
			  if (!isAvailable) {
				callback(
				  Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable))
				)
				return@isAvailable
			  }
			  call.enqueue(CreateExerciseFromTemplateCallback(callback))
			}
		  }
		  // Assigned whether or not the request was enqueued, so callRef also holds a call that
		  // was never sent when the network check failed.
		  callRef.element = call

		} catch (e: Throwable) {
		  callback(Result.failure(
			NetworkServiceError.Failure(e)
		  ))
		  Firebase.crashlytics.recordException(e)
		  return
		}
	  }

	  // Reached only for a failed refresh, because the success branch leaves result unchanged; the
	  // caller receives the original error rather than the refresh exception.
	  if (result.exceptionOrNull() != null) {
		Log.e("retrofit", "Could not refresh token")
		callback(Result.failure(error))
	  }
	}
  }
