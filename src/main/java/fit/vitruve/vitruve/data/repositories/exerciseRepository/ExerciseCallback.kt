/*
 * Turns the outcome of one exercise request into a Result for the callback given at construction.
 * Retrofit calls onResponse for any HTTP reply and onFailure for transport errors. Both build a
 * success or a typed error and pass it to deliver. deliver forwards successes directly. For errors
 * that isRetryable accepts, it does not report the error; it calls the token refresh with a
 * RefreshTokenCallback carrying the callback, callRef, error, repository, token and exerciseId.
 * Every branch returns right after deliver, so each reply leads to one deliver call.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Retrofit callback for the exercise request. Maps HTTP and transport failures to the
// app's error types and refreshes the token when the error is auth-related.
class ExerciseCallback(
	private val callback: (Result<ExerciseDto>) -> Unit,
	private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
	private val repository: DefaultExerciseRepository,
	private val token: String,
	private val exerciseId: String,
) : Callback<ExerciseDto> {
	override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
		// The status is read from the raw response, so it is taken the same way for success and
		// error replies.
		val code = response.raw().code
		// The body is taken only for 2xx replies. A 2xx with a null body falls through to the
		// status switch and, with no message found, ends as InvalidResponse.
		val body: ExerciseDto? = if (response.isSuccessful) response.body() else null

		if (ExerciseDto::class == Unit::class && code in 200..299) {
			@Suppress("CAST_NEVER_SUCCEEDS")
			deliver(Result.success(Unit as ExerciseDto)) { e ->
				getInjected<FirebaseAuthenticationDataSource>().refreshToken(
					true,
					RefreshTokenCallback(callback, callRef, e, repository, token, exerciseId)
				)
			}
			return
		}
		if (body != null && code in (200..299)) {
			deliver(Result.success(body)) { e ->
				getInjected<FirebaseAuthenticationDataSource>().refreshToken(
					true,
					RefreshTokenCallback(callback, callRef, e, repository, token, exerciseId)
				)
			}
			return
		}
		when (code) {
			401 -> {
				deliver(Result.failure(AuthenticationError.Unauthorized)) { e ->
					getInjected<FirebaseAuthenticationDataSource>().refreshToken(
						true,
						RefreshTokenCallback(callback, callRef, e, repository, token, exerciseId)
					)
				}
				return
			}

			// A 408 reply becomes the same Timeout error that a socket timeout produces in
			// onFailure, but with no cause. isRetryable rejects it, so it goes straight to the
			// callback.
			408 -> {
				deliver(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))) { e ->
					getInjected<FirebaseAuthenticationDataSource>().refreshToken(
						true,
						RefreshTokenCallback(callback, callRef, e, repository, token, exerciseId)
					)
				}
				return
			}

			else -> {
				val payload = response.errorBody()?.string()
				// Any exception while parsing is recorded to Crashlytics and leaves both parsed
				// and message null. This covers a non-JSON body, a JSON value that is not an
				// object, or a non-string message field.
				val (parsed, message) = runCatching {
					val element = JsonParser.parseString(payload)
					element to element?.asJsonObject?.get("message")?.asString
				}.getOrElse {
					Firebase.crashlytics.recordException(it)
					null to null
				}
				// This is checked after parsing, so ServerError carries the raw payload and any
				// message. isRetryable does not match ServerError, so 5xx replies reach the
				// callback without a refresh.
				if (code in (500..599)) {
					val error = NetworkServiceError.ServerError(payload, message)
					deliver(Result.failure(error)) { e ->
						getInjected<FirebaseAuthenticationDataSource>().refreshToken(
							true,
							RefreshTokenCallback(callback, callRef, e, repository, token, exerciseId)
						)
					}
					return
				}
				when {
					// Example: a 404 whose body is not JSON gives InvalidResponse(404, payload,
					// null, null), which is not retried.
					message == null -> {
						deliver(Result.failure(
							NetworkServiceError.InvalidResponse(
								code,
								payload,
								parsed,
								null
							)
						)) { e ->
							getInjected<FirebaseAuthenticationDataSource>().refreshToken(
								true,
								RefreshTokenCallback(callback, callRef, e, repository, token, exerciseId)
							)
						}
						return
					}

					// Both sides are uppercased, making this a case-insensitive prefix match. Any
					// status whose message begins with the UNAUTHORIZED text is treated like a 401
					// and triggers a refresh.
					message.uppercase()
						.startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
						deliver(Result.failure(AuthenticationError.Unauthorized)) { e ->
							getInjected<FirebaseAuthenticationDataSource>().refreshToken(
								true,
								RefreshTokenCallback(callback, callRef, e, repository, token, exerciseId)
							)
						}
						return
					}

					else -> {
						deliver(Result.failure(
							NetworkServiceError.InvalidResponse(
								code,
								payload,
								parsed,
								message
							)
						)) { e ->
							getInjected<FirebaseAuthenticationDataSource>().refreshToken(
								true,
								RefreshTokenCallback(callback, callRef, e, repository, token, exerciseId)
							)
						}
						return
					}
				}
			}
		}
	}

	/**
	 * isRetryable matches none of the three error types built here, so transport failures always
	 * go to the callback unchanged.
	 */
	override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
		when (t) {
			is UnknownHostException -> {
				deliver(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t)))) { e ->
					getInjected<FirebaseAuthenticationDataSource>().refreshToken(
						true,
						RefreshTokenCallback(callback, callRef, e, repository, token, exerciseId)
					)
				}
				return
			}

			is SocketTimeoutException -> {
				deliver(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))) { e ->
					getInjected<FirebaseAuthenticationDataSource>().refreshToken(
						true,
						RefreshTokenCallback(callback, callRef, e, repository, token, exerciseId)
					)
				}
				return
			}

			else -> {
				deliver(Result.failure(NetworkServiceError.Failure(t))) { e ->
					getInjected<FirebaseAuthenticationDataSource>().refreshToken(
						true,
						RefreshTokenCallback(callback, callRef, e, repository, token, exerciseId)
					)
				}
				return
			}
		}
	}

	// Forward a successful result immediately. On failure, refresh the token if the
	// error is a 401 or a 5xx invalid response; otherwise pass the failure on.
	private fun deliver(result: Result<ExerciseDto>, refresh: (Throwable) -> Unit) {
		if (result.isSuccess) callback(result)
		// After a success exceptionOrNull is null, so the method returns here and the callback
		// runs only once.
		val error = result.exceptionOrNull() ?: return
		if (isRetryable(error)) {
			refresh(error)
		} else {
			callback(Result.failure(error))
		}
	}

	/**
	 * InvalidResponse qualifies only by its httpCode. Every other type except Unauthorized,
	 * including ServerError and ConnectionError, returns false.
	 */
	private fun isRetryable(error: Throwable?): Boolean = when (error) {
		is AuthenticationError.Unauthorized -> true
		is NetworkServiceError.InvalidResponse -> error.httpCode == 401 || error.httpCode in 500..599
		else -> false
	}
}
