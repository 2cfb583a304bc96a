/*
 * Handles the result of a token refresh for a personal-record request, using a named callback for
 * availability. On success it registers the new token through FirebaseTokenProvider, builds the
 * request, checks the network and passes the callback and request to NetworkAvailabilityCallback.
 * The request is then stored in the shared reference. On failure it reports the error given at
 * construction.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.RecordField
import fit.vitruve.vitruve.data.models.training.UserPersonalRecordValue
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

class TokenRefreshHandler(
	private val callback: (Result<UserPersonalRecordValue>) -> Unit,
	private val call: Ref.ObjectRef<Call<UserPersonalRecordValue>>,
	private val error: Throwable,
	private val repository: DefaultTrainingRepository,
	private val token: String,
	private val exerciseId: String,
	private val recordField: RecordField
) : (Result<String>) -> Unit {
	override fun invoke(result: Result<String>) {
		if (result.isSuccess) {
			val firebaseToken = result.getOrThrow()
			try {
				// Registering before the request is built means later lookups of FirebaseToken
				// return the refreshed value.
				registerSingleton(FirebaseToken::class, FirebaseTokenProvider(firebaseToken))
				val personalRecordCall =
					repository.trainingServiceDataSource.getUserPersonalRecordValue(
						token = BearerToken(firebaseToken).toString(),
						exerciseId = exerciseId,
						recordId = recordField.rawValue,
					)
				// When offline, the request is built and stored but not handed on, and the caller
				// gets NetworkUnavailable.
				if (!NetworkUtils().isNetworkAvailable())
					callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
				else
					getInjected(AvailabilityRepository::class).isAvailable(
						NetworkAvailabilityCallback(callback, personalRecordCall)
					)
				call.element = personalRecordCall
			} catch (e: Throwable) {
				// Any exception from the steps above, such as during registration or request
				// building, is reported as a generic failure and also recorded.
				callback(Result.failure(NetworkServiceError.Failure(e)))
				Firebase.crashlytics.recordException(e)
			}
		}
		// This is true only when the refresh failed, so the caller gets the original error and not
		// the refresh error.
		if (result.exceptionOrNull() != null) {
			Log.e("retrofit", "Could not refresh token")
			callback(Result.failure(error))
		}
	}
}
