/*
 * Handles the outcome of a token refresh and then retries a custom-exercise edit with the new
 * token. On success it registers the token as the FirebaseToken singleton, builds the edit request
 * and checks both device connectivity and backend availability. Only if both pass does it enqueue
 * the request, then maps the HTTP response or transport failure to a Result for the callback. If
 * the refresh failed, the callback gets the error this object was built with. The built call is
 * written into callRef.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.CreateExerciseError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.UpdateCustomExerciseDto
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

class EditCustomExerciseTokenCallback(
	private val callback: (Result<ExerciseDto>) -> Unit,
	private val callRef: Ref.ObjectRef<Call<ExerciseDto>?>,
	private val error: Throwable,
	private val repository: DefaultExerciseRepository,
	private val token: String,
	private val exerciseId: String,
	private val updateCustomExerciseDto: UpdateCustomExerciseDto,
) : (Result<String>) -> Unit {
	override fun invoke(result1: Result<String>) {
		// The refresh succeeded, so the edit is retried with the new token; any throw while
		// setting up the request is turned into a failure by the catch below.
		if (result1.isSuccess) {
			val newToken = result1.getOrThrow()
			try {
				// The token is registered before the request is built, so later lookups of
				// FirebaseToken get a factory that yields the refreshed token.
				registerSingleton(
					FirebaseToken::class,
					FirebaseTokenFactory(newToken)
				)
				val call: Call<ExerciseDto> =
					repository.exerciseServiceDataSource.editCustomExercise(
						BearerToken(newToken).toString(),
						exerciseId,
						updateCustomExerciseDto
					)

				// MARK - Check network connectivity.
				if (!NetworkUtils().isNetworkAvailable()) {
					// The call has been built but is never enqueued in this case.
					val error = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
					callback(Result.failure(error))
				} else {
					(getInjected(AvailabilityRepository::class) as AvailabilityRepository)
						.isAvailable { isReachable ->
							if (!isReachable) {
								val error = NetworkServiceError
									.ConnectionError(ConnectionFailure.BackendServerUnreachable)
								callback(Result.failure(error))
								// Returns before enqueue, so an unreachable backend never gets the
								// request.
								return@isAvailable
							}

							call.enqueue(object : Callback<ExerciseDto> {
								override fun onResponse(
									call: Call<ExerciseDto>,
									response: Response<ExerciseDto>
								) {
									val statusCode = response.raw().code
									// The body is only read for successful responses, so a non-2xx
									// response always reaches the branches below.
									val responseBody =
										if (response.isSuccessful) response.body()
										else null
									callback(
										when {
											(ExerciseDto::class == Unit::class) && statusCode in 200..299 ->
												Result.success(Unit as ExerciseDto)

											// A 2xx response with a null body matches none of the
											// earlier branches and falls through to the error-body
											// handling.
											responseBody != null && statusCode in 200..299 ->
												Result.success(responseBody)

											statusCode == 401 ->
												Result.failure(AuthenticationError.Unauthorized)

											statusCode == 408 ->
												Result.failure(
													NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
												)

											else -> {
												// The error body is read once here and reused both
												// for parsing and for the errors built below.
												val errorBody = response.errorBody()?.string()
												var parsedErrorBody: JsonElement? = null
												var message: String? = null

												try {
													// A parse failure or a body without a string
													// "message" leaves message null, which turns a
													// non-5xx status into InvalidResponse.
													parsedErrorBody = JsonParser.parseString(errorBody)
													message = parsedErrorBody
														.asJsonObject["message"]
														?.asString
												} catch (e: Throwable) {
													Firebase.crashlytics.recordException(e)
													parsedErrorBody = null
													message = null
												}

												when {
													// Checked before the message, so every 5xx becomes
													// ServerError, whatever message the body holds.
													statusCode in 500..599 ->
														Result.failure(
															NetworkServiceError
																.ServerError(
																	errorBody,
																	message
																)
														)

													message == null ->
														Result.failure(
															NetworkServiceError
																.InvalidResponse(
																	statusCode,
																	errorBody,
																	parsedErrorBody,
																	null,
																)
														)

													// Any message that starts with the UNAUTHORIZED raw
													// value, in any letter case, maps to the same error
													// as a 401.
													message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
														Result.failure(AuthenticationError.Unauthorized)

													else -> {
														// The message is uppercased and compared with each
														// rawValue unchanged; a message that matches no
														// entry gives null.
														val error = (when (message.uppercase()) {
															ErrorMessage.NO_EXERCISE_DATA.rawValue ->
																UpdateExercisesError.NoExerciseData()
															ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue ->
																UpdateExercisesError.NotEnoughPermissions()
															ErrorMessage.EXERCISE_NOT_FOUND.rawValue ->
																UpdateExercisesError.ExerciseNotFound()
															ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue ->
																CreateExerciseError.MaxCustomTagsForUser
															ErrorMessage.MAX_FAVOURITES_REACHED.rawValue ->
																CreateExerciseError.MaxFavoritesCount
															else -> null
														})

														// Unrecognised messages are kept, along with the
														// status and body, in InvalidResponse.
														if (error != null) Result.failure(error)
														else Result.failure(
															NetworkServiceError
																.InvalidResponse(
																	statusCode,
																	errorBody,
																	parsedErrorBody,
																	message
																)
														)
													}
												}
											}
										}
									)
								}

								// Transport failures are split by exception type: host lookup and
								// socket timeout get their own ConnectionFailure, and all others
								// become Failure.
								override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
									when (t) {
										is UnknownHostException -> callback(
											Result.failure(
												NetworkServiceError
													.ConnectionError(
														ConnectionFailure.CannotResolveHost(t)
													)
											)
										)

										is SocketTimeoutException -> callback(
											Result.failure(
												NetworkServiceError
													.ConnectionError(
														ConnectionFailure.Timeout(t)
													)
											)
										)

										else -> callback(Result.failure(NetworkServiceError.Failure(t)))
									}
								}
							})
						}
				}
				// The call is stored so that code holding callRef can reach it.
				callRef.element = call
			} catch (e: Throwable)
			{
				// Setup errors reach the caller as Failure and are also recorded in Crashlytics.
				callback(Result.failure(NetworkServiceError.Failure(e)))
				Firebase.crashlytics.recordException(e)
			}
		}

		// On a failed refresh, the callback gets the error passed in at construction, not the
		// refresh exception. A successful refresh has no exception, so this does not call back a
		// second time.
		result1.exceptionOrNull()?.let {
			Log.e("retrofit", "Could not refresh token")
			callback(Result.failure(error))
		}

	}
}
