/*
 * Turns the outcome of a Retrofit call for a TrainingWithSetsDto into a Result for a
 * caller-supplied function. A successful response with a body goes straight through, while HTTP
 * errors and transport exceptions are mapped to AuthenticationError or NetworkServiceError values.
 * Every mapped error then passes the same test: AuthenticationError.Unauthorized, or an
 * InvalidResponse with httpCode 401 or 500 to 599, makes the injected
 * FirebaseAuthenticationDataSource refresh the token with a TrainingRetry object built from this
 * callback's state. Any other error goes to the function as a failure. Error bodies are parsed
 * with Gson for a top-level message field, and parse failures are recorded in Crashlytics.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingWithSetsDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The repository, token, trainingId and the Call holder are not read here except to build the
 * TrainingRetry objects, so the caller decides what those objects receive.
 */
internal class TrainingCallback(
	private val callback: (Result<TrainingWithSetsDto?>) -> Unit,
	private val callRef: Ref.ObjectRef<Call<TrainingWithSetsDto>>,
	private val repository: DefaultTrainingRepository,
	private val token: String,
	private val trainingId: String
) : Callback<TrainingWithSetsDto> {
	/**
	 * Each response either calls the callback once or starts one token refresh. Branches are tried
	 * in order, so 401 and 408 are handled before any error body is read.
	 */
	override fun onResponse(
		call: Call<TrainingWithSetsDto>,
		response: Response<TrainingWithSetsDto>
	) {
		// Retrofit gives a body only for a successful response, so error statuses always get a
		// null body here. A 204 with no body misses the first branch, is neither 401 nor 408, and
		// falls to the generic error branch below.
		val code = response.raw().code
		val body = if (response.isSuccessful) response.body() else null
		when {
			body != null && code in 200..299 -> {
				body.runCatching { this }.onSuccess { callback(Result.success(it)) }
					.onFailure {
						// Refresh the token and retry on authentication failures or server errors
						when {
							it is AuthenticationError.Unauthorized || (it is NetworkServiceError.InvalidResponse && (it.httpCode == 401 || it.httpCode in 500..599)) -> getInjected<FirebaseAuthenticationDataSource>().refreshToken(
								true,
								TrainingRetry2(callback, callRef, it, repository, token, trainingId)
							)
							else -> callback(Result.failure(it))
						}
					}
			}

			// A 401 becomes AuthenticationError.Unauthorized whatever its body says. That passes
			// the refresh test, so the callback is not called here and the refresh receives
			// TrainingRetry4.
			code == 401 -> {
				Result.failure<TrainingWithSetsDto?>(AuthenticationError.Unauthorized)
					.onSuccess { callback(Result.success(it)) }
					.onFailure {
						when {
							it is AuthenticationError.Unauthorized || (it is NetworkServiceError.InvalidResponse && (it.httpCode == 401 || it.httpCode in 500..599)) -> getInjected<FirebaseAuthenticationDataSource>().refreshToken(
								true,
								TrainingRetry4(callback, callRef, it, repository, token, trainingId)
							)
							else -> callback(Result.failure(it))
						}
					}
			}

			// A 408 becomes a timeout ConnectionError with no cause, since no exception was
			// thrown, and its error body is never read.
			code == 408 -> {
				Result.failure<TrainingWithSetsDto?>(
					NetworkServiceError.ConnectionError(
						ConnectionFailure.Timeout(null)
					)
				)
					.onSuccess { callback(Result.success(it)) }
					.onFailure {
						when {
							it is AuthenticationError.Unauthorized || (it is NetworkServiceError.InvalidResponse && (it.httpCode == 401 || it.httpCode in 500..599)) -> getInjected<FirebaseAuthenticationDataSource>().refreshToken(
								true,
								TrainingRetry3(callback, callRef, it, repository, token, trainingId)
							)
							else -> callback(Result.failure(it))
						}
					}
			}

			else -> {
				// For a 2xx response without a body, errorBody() is null. parseString then throws
				// on the null input, so after logging both json and the message are null.
				val stringError = response.errorBody()?.string()
				// The pair holds the parsed element and its top-level message string. An
				// unparsable body, a root that is not an object, or a message that cannot be read
				// as a string throws, and the catch below turns each of these into a null pair.
				val (json, errorBody) = runCatching {
					val element: JsonElement? = JsonParser.parseString(stringError)
					element to element?.asJsonObject?.get("message")?.asString
				}.getOrElse {
					Firebase.crashlytics.recordException(it)
					null to null
				}

				// This reads the same status as code. 401 and 408 never get here, because the
				// earlier branches took them.
				when (response.raw().code) {
					in 500..599 -> {
						// Any 5xx status becomes ServerError, which carries both the raw text and
						// the extracted message.
						Result.failure<TrainingWithSetsDto?>(
							NetworkServiceError.ServerError(
								stringError,
								errorBody
							)
						)
							.onSuccess { callback(Result.success(it)) }
							.onFailure {
								when {
									it is AuthenticationError.Unauthorized || (it is NetworkServiceError.InvalidResponse && (it.httpCode == 401 || it.httpCode in 500..599)) -> getInjected<FirebaseAuthenticationDataSource>().refreshToken(
										true,
										TrainingRetry5(callback, callRef, it, repository, token, trainingId)
									)
									else -> callback(Result.failure(it))
								}
							}
					}

					else -> {
						when {
							// With no readable message the message is null. For example, a 404
							// whose body is not JSON gives httpCode 404, which is neither 401 nor
							// 5xx, so the callback receives this failure.
							errorBody == null -> {
								Result.failure<TrainingWithSetsDto?>(
									NetworkServiceError.InvalidResponse(
										httpCode = response.raw().code,
										rawMessage = stringError,
										json = json,
										message = null
									)
								)
									.onSuccess { callback(Result.success(it)) }
									.onFailure {
										when {
											it is AuthenticationError.Unauthorized ||
												(it is NetworkServiceError.InvalidResponse && (it.httpCode == 401 || it.httpCode in 500..599))
											-> getInjected<FirebaseAuthenticationDataSource>().refreshToken(
												true,
												TrainingRetry6(callback, callRef, it, repository, token, trainingId)
											)
											else -> callback(Result.failure(it))
										}
									}
							}
							// This branch is reached only with a non-null message. A
							// case-insensitive prefix match on ErrorMessage.UNAUTHORIZED.rawValue
							// turns, say, a 403 carrying that message into
							// AuthenticationError.Unauthorized, which starts a token refresh
							// through TrainingRetry7 instead of reporting the 403.
							errorBody!!.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
								Result.failure<TrainingWithSetsDto?>(AuthenticationError.Unauthorized)
									.onSuccess { callback(Result.success(it)) }
									.onFailure {
										when {
											it is AuthenticationError.Unauthorized || (it is NetworkServiceError.InvalidResponse && (it.httpCode == 401 || it.httpCode in 500..599)) -> getInjected<FirebaseAuthenticationDataSource>().refreshToken(
												true,
												TrainingRetry7(callback, callRef, it, repository, token, trainingId)
											)
											else -> callback(Result.failure(it))
										}
									}
							}
							else -> {
								// Any other message is kept on the InvalidResponse. A 400 with a
								// JSON message field reaches the callback as a failure, because
								// 400 fails the refresh test.
								Result.failure<TrainingWithSetsDto?>(
									NetworkServiceError.InvalidResponse(
										httpCode = response.raw().code,
										rawMessage = stringError,
										json = json,
										message = errorBody
									)
								)
									.onSuccess { callback(Result.success(it)) }
									.onFailure {
										when {
											it is AuthenticationError.Unauthorized || (it is NetworkServiceError.InvalidResponse && (it.httpCode == 401 || it.httpCode in 500..599)) -> getInjected<FirebaseAuthenticationDataSource>().refreshToken(
												true,
												TrainingRetry9(callback, callRef, it, repository, token, trainingId)
											)
											else -> callback(Result.failure(it))
										}
									}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Retrofit calls this when no HTTP response was obtained. The exception type picks the
	 * ConnectionFailure variant, and any other throwable is wrapped whole in
	 * NetworkServiceError.Failure.
	 */
	override fun onFailure(call: Call<TrainingWithSetsDto>, t: Throwable) {
		when {
			t is UnknownHostException -> {
				Result.failure<TrainingWithSetsDto>(
					NetworkServiceError.ConnectionError(
						ConnectionFailure.CannotResolveHost(t)
					)
				)
					.onSuccess { callback(Result.success(it)) }
					.onFailure {
						when {
							it is AuthenticationError.Unauthorized || (it is NetworkServiceError.InvalidResponse && (it.httpCode == 401 || it.httpCode in 500..599)) -> getInjected<FirebaseAuthenticationDataSource>().refreshToken(
								true,
								TrainingRetry10(callback, callRef, it, repository, token, trainingId)
							)
							else -> callback(Result.failure(it))
						}
					}
			}

			// UnknownHostException and SocketTimeoutException are unrelated subclasses of
			// IOException, so their order here does not matter. Every other IOException falls to
			// the last branch.
			t is SocketTimeoutException -> {
				Result.failure<TrainingWithSetsDto>(
					NetworkServiceError.ConnectionError(
						ConnectionFailure.Timeout(t)
					)
				)
					.onSuccess { callback(Result.success(it)) }
					.onFailure {
						when {
							it is AuthenticationError.Unauthorized || (it is NetworkServiceError.InvalidResponse && (it.httpCode == 401 || it.httpCode in 500..599)) -> getInjected<FirebaseAuthenticationDataSource>().refreshToken(
								true,
								TrainingRetry11(callback, callRef, it, repository, token, trainingId)
							)
							else -> callback(Result.failure(it))
						}
					}
			}

			else -> {
				Result.failure<TrainingWithSetsDto>(NetworkServiceError.Failure(t))
					.onSuccess { callback(Result.success(it)) }
					.onFailure {
						when {
							it is AuthenticationError.Unauthorized || (it is NetworkServiceError.InvalidResponse && (it.httpCode == 401 || it.httpCode in 500..599)) -> getInjected<FirebaseAuthenticationDataSource>().refreshToken(
								true,
								TrainingRetry12(callback, callRef, it, repository, token, trainingId)
							)
							else -> callback(Result.failure(it))
						}
					}
			}
		}
	}
}
