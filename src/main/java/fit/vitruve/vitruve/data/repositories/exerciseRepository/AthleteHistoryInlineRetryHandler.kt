/*
 * Retries the athlete training-history request after a token refresh and maps the outcome to typed
 * results itself. A successful refresh registers the token and builds the bearer call. Once the
 * network check and then the availability check pass, the call is enqueued with an inline
 * callback. That callback turns a 2xx response with a body into success, and turns every other
 * response or transport failure into an authentication, connection, server or fetch-specific
 * error. A failed refresh instead reports the error given to the constructor.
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
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class AthleteHistoryInlineRetryHandler(
	private val callback: (Result<List<ExerciseDto>>) -> Unit,
	private val callRef: Ref.ObjectRef<Call<List<ExerciseDto>>?>,
	private val error: Throwable,
	private val repository: DefaultExerciseRepository,
	private val token: String
) : (Result<String>) -> Unit {

	override fun invoke(result: Result<String>) {
		if (result.isSuccess) {
			val freshToken = result.getOrThrow()
			try {
				registerSingleton(FirebaseToken::class) { FirebaseToken(freshToken) }
				val call = repository.exerciseServiceDataSource
					.athleteExercisesForTrainingHistory(BearerToken(freshToken).toString())

				if (!NetworkUtils().isNetworkAvailable()) {
					callback(
						Result.failure(
							NetworkServiceError.ConnectionError(
								ConnectionFailure.NetworkUnavailable
							)
						)
					)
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
						} else {
							call.enqueue(object : Callback<List<ExerciseDto>?> {
								override fun onResponse(
									call: Call<List<ExerciseDto>?>,
									response: Response<List<ExerciseDto>?>
								) {
									val code = response.raw().code
									// The body is read only for successful responses, so a 2xx
									// reply with no body falls through to the error mapping. For
									// example, a 204 has no error body to read a message from and
									// ends as InvalidResponse(204, null, null, null).
									val body =
										if (response.isSuccessful) response.body() else null

									// Generic check for endpoints that return no body
									if (List::class == Unit::class && code in 200..299) {
										@Suppress("UNCHECKED_CAST")
										callback(Result.success(Unit as List<ExerciseDto>))
										return
									}

									if (body != null && code in 200..299) {
										callback(Result.success(body))
										return
									}

									// 401 and 408 map directly without reading the error body;
									// every other code is classified from the JSON field "message"
									// in the body.
									val detail = when (code) {
										HttpURLConnection.HTTP_UNAUTHORIZED -> {
											AuthenticationError.Unauthorized
										}

										HttpURLConnection.HTTP_CLIENT_TIMEOUT -> {
											NetworkServiceError.ConnectionError(
												ConnectionFailure.Timeout(null)
											)
										}

										else -> {
											val rawJson =
												response.errorBody()?.string()
											var parsed: JsonElement? = null
											var serverMessage: String? = null
											// A body that is not a JSON object, or whose message
											// is not a string, throws here. The catch clears
											// parsed and leaves serverMessage null, so the code
											// ends as ServerError or InvalidResponse.
											try {
												parsed = JsonParser.parseString(rawJson)
												serverMessage = parsed?.asJsonObject
													?.get("message")?.asString
											} catch (e: Throwable) {
												Firebase.crashlytics.recordException(
													e
												)
												parsed = null
											}

											when {
												// Any 5xx becomes a ServerError whatever its
												// message, so the message matching below applies
												// only to other non-2xx codes.
												code in 500..599 -> NetworkServiceError.ServerError(
													rawJson,
													serverMessage
												)

												serverMessage == null -> NetworkServiceError.InvalidResponse(
													code,
													rawJson,
													parsed,
													null
												)

												// Unauthorized is matched by prefix, so extra text
												// after it still maps to AuthenticationError; the
												// other messages must equal their rawValue exactly
												// once upper-cased.
												serverMessage.uppercase()
													.startsWith(
														ErrorMessage.UNAUTHORIZED.rawValue.uppercase(
															Locale.ROOT
														)
													)
												-> AuthenticationError.Unauthorized

												serverMessage.uppercase() == ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue ->
													FetchExercisesError.NotEnoughPermissions()

												serverMessage.uppercase() == ErrorMessage.USER_MUST_BE_ATHLETE.rawValue ->
													FetchExercisesError.UserMustBeAthlete()

												serverMessage.uppercase() == ErrorMessage.ERROR_CREATING_EXERCISE.rawValue ->
													FetchExercisesError.ErrorCreatingExercise()

												else -> NetworkServiceError.InvalidResponse(
													code,
													rawJson,
													parsed,
													serverMessage
												)
											}
										}
									}
									callback(Result.failure(detail))
								}

								override fun onFailure(
									call: Call<List<ExerciseDto>?>,
									t: Throwable
								) {
									val wrapped = when (t) {
										is UnknownHostException ->
											NetworkServiceError.ConnectionError(
												ConnectionFailure.CannotResolveHost(t)
											)

										is SocketTimeoutException ->
											NetworkServiceError.ConnectionError(
												ConnectionFailure.Timeout(t)
											)

										else -> NetworkServiceError.Failure(t)
									}
									callback(Result.failure(wrapped))
								}
							})
						}
					}
				}
				callRef.element = call
			} catch (e: Throwable) {
				// Exceptions thrown synchronously while registering, building or checking are
				// reported as a generic failure and recorded; callRef is left unset in that case.
				callback(Result.failure(NetworkServiceError.Failure(e)))
				Firebase.crashlytics.recordException(e)
			}
		}
		result.exceptionOrNull()?.let {
			Log.e("retrofit", "Could not refresh token")
			callback(Result.failure(error))
		}
	}
}
