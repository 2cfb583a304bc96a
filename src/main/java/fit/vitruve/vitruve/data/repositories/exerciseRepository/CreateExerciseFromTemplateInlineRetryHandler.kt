/*
 * Runs the refresh-then-retry sequence for creating an exercise from a template and turns the HTTP
 * outcome into typed results itself. A 2xx response with a body succeeds, 401 and 408 map to
 * authentication and timeout errors, and other statuses are classified from the error body's
 * "message" field. That classification yields a server error, a CreateExerciseError case, or a
 * generic invalid-response error. Transport failures map to host-resolution, timeout or generic
 * failures, and a failed refresh returns the original error.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.NewExerciseFromTemplateDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Same flow as CreateExerciseFromTemplateAfterTokenRefresh, but the response is mapped to typed errors inline.
 */
class CreateExerciseFromTemplateInlineRetryHandler(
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
				// This device check runs before any backend probe; when it fails, the call object
				// has already been built but is never enqueued.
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
					// Every path in onResponse and onFailure below calls callback exactly once.
					call.enqueue(object : Callback<ExerciseDto> {
						override fun onResponse(
							call: Call<ExerciseDto>,
							response: Response<ExerciseDto>
						) {
							val statusCode = response.raw().code
							// Body is read only for successful responses; a 2xx with a null body
							// is not 401 or 408, so it ends in the error-body branch, usually as
							// InvalidResponse.
							val body: ExerciseDto? = if (response.isSuccessful) response.body() else null
							if (ExerciseDto::class == Unit::class && statusCode in 200..299) {
								val unitValue = Unit
								@Suppress("UNCHECKED_CAST")
								callback(Result.success(unitValue as ExerciseDto))
							} else if (body != null && statusCode in 200..299) {
								callback(Result.success(body))
							} else {
								when (statusCode) {
									HttpURLConnection.HTTP_UNAUTHORIZED -> {// HTTP 401
										callback(Result.failure(AuthenticationError.Unauthorized))
									}

									HttpURLConnection.HTTP_CLIENT_TIMEOUT -> {// HTTP 408
										callback(
										  Result.failure(
											NetworkServiceError.ConnectionError(
											  ConnectionFailure.Timeout(
												cause = null
											  )
											)
										  )
										)
									}

									else -> {
										// Both start null so that a body that fails to parse, or
										// is not a JSON object, gives InvalidResponse with no
										// message.
										var errorMessage: String? = null
										var errorJson: JsonElement? = null
										val rawErrorString: String? = response.errorBody()?.string()
										try {
											errorJson = JsonParser.parseString(rawErrorString)
											// A missing "message" key gives null without throwing,
											// while a non-object body or a non-string message
											// throws, and the catch turns that into nulls.
											errorMessage = errorJson?.asJsonObject?.get("message")?.asString
										} catch (e: Throwable) {
											Firebase.crashlytics.recordException(e)
											errorJson = null
											errorMessage = null
										}

										// Any 5xx becomes ServerError before the message is
										// checked, so for example a 503 with a plain-text body
										// still yields ServerError with that text and a null
										// message.
										if (statusCode in 500..599) {
											callback(
											  Result.failure(
												NetworkServiceError.ServerError(
												  rawErrorString,
												  errorMessage
												)
											  )
											)
											return
										}

										// For example, a 400 body of {"error":"bad"} has no
										// message field and ends here with a null message.
										if (errorMessage == null) {
											callback(
											  Result.failure(
												NetworkServiceError.InvalidResponse(
												  statusCode,
												  rawErrorString,
												  errorJson,
												  null
												)
											  )
											)
											return
										}

										// The unauthorized code alone is matched by prefix and
										// without regard to case, so a message with extra detail
										// after the code still counts. It reports at once instead
										// of yielding a value.
										val errorEnum: Throwable? = when {
										  errorMessage.uppercase().startsWith(
											ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
										  ) -> {
											callback(Result.failure(AuthenticationError.Unauthorized))
											return
										  }

										  // The remaining codes need the uppercased message to
										  // equal the raw value exactly; unmatched messages give
										  // null and fall through to InvalidResponse carrying the
										  // text.
										  errorMessage.uppercase() ==
											ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue ->
											CreateExerciseError.MissingMandatoryFields

										  errorMessage.uppercase() ==
											ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue ->
											CreateExerciseError.MaxCustomTagsForUser

										  errorMessage.uppercase() ==
											ErrorMessage.MAX_FAVOURITES_REACHED.rawValue ->
											CreateExerciseError.MaxFavoritesCount

										  else -> null
										}

										if (errorEnum != null) {
											callback(Result.failure(errorEnum))
											return
										}

										callback(
										  Result.failure(
											NetworkServiceError.InvalidResponse(
											  statusCode,
											  rawErrorString,
											  errorJson,
											  errorMessage
											)
										  )
										)
										return
									}
								}
							}
						}

						// Runs when no HTTP response arrived; only host-resolution and
						// socket-timeout exceptions get their own cases, and everything else is
						// wrapped as Failure.
						override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
							when (t) {
								is UnknownHostException ->
									callback(
									  Result.failure(
										NetworkServiceError.ConnectionError(
										  ConnectionFailure.CannotResolveHost(
											cause = t
										  )
										)
									  )
									)

								is SocketTimeoutException ->
									callback(
									  Result.failure(
										NetworkServiceError.ConnectionError(
										  ConnectionFailure.Timeout(
											cause = t
										  )
										)
									  )
									)

								else ->
									callback(Result.failure(NetworkServiceError.Failure(t)))
							}
						}

					})
				}
				}

				// Stored even in the no-network branch, where the call was never enqueued.
				callRef.element = call

			} catch (e: Throwable) {
				callback(Result.failure(
				  NetworkServiceError.Failure(e)
				))
				Firebase.crashlytics.recordException(e)
			}
		}

		// Only a failed refresh gets here; the caller receives the error that prompted the
		// refresh, not the refresh's own exception.
		if (result.exceptionOrNull() != null) {
			Log.e("retrofit", "Could not refresh token")
			callback(Result.failure(error))
		}
	}
}
