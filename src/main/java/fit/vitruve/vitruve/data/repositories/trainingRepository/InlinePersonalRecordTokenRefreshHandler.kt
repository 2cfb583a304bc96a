/*
 * Retries a personal-record fetch after a token refresh and turns the outcome into one Result for
 * the caller. A successful refresh registers the new token, builds the request, checks the device
 * network and backend availability, then enqueues it. Retrofit's onResponse and onFailure map HTTP
 * status codes, error bodies and exceptions to NetworkServiceError or AuthenticationError values.
 * The built request is also stored in the shared reference. A failed refresh reports the error
 * that was passed in at construction instead.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.RecordField
import fit.vitruve.vitruve.data.models.training.UserPersonalRecordValue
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

/**
 * The callback must get exactly one Result per refresh outcome on every path below, including
 * early returns.
 */
class InlinePersonalRecordTokenRefreshHandler(
	private val callback: (Result<UserPersonalRecordValue>) -> Unit,
	private val call: Ref.ObjectRef<Call<UserPersonalRecordValue>>,
	private val error: Throwable,
	private val repository: DefaultTrainingRepository,
	private val token: String,
	private val exerciseId: String,
	private val recordField: RecordField
) : (Result<String>) -> Unit {
	/**
	 * The two if blocks are exclusive: exceptionOrNull is null exactly when isSuccess is true.
	 */
	override fun invoke(result: Result<String>) {
		if (result.isSuccess) {
			val firebaseToken = result.getOrThrow()
			try {
				// Registering before building the request means later lookups of FirebaseToken see
				// the refreshed value.
				registerSingleton(FirebaseToken::class, { FirebaseToken(firebaseToken) })
				val personalRecordCall =
					repository.trainingServiceDataSource.getUserPersonalRecordValue(
						bearerToken = BearerToken(firebaseToken).toString(),
						exerciseId = exerciseId,
						recordField = recordField.rawValue,
					)
				// The request is built before this check, so when offline it is created and stored
				// but never enqueued.
				if (!NetworkUtils().isNetworkAvailable())
					callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
				else
					getInjected(AvailabilityRepository::class).isAvailable({ available ->
						if (!available) {
							// Returning here skips the enqueue, so an unreachable backend sends no
							// request.
							return@isAvailable callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
						}
						personalRecordCall.enqueue(object : Callback<UserPersonalRecordValue> {
							override fun onResponse(
								call: Call<UserPersonalRecordValue>,
								response: Response<UserPersonalRecordValue>
							) {
								// Non-2xx responses get a null body, so only the 2xx branches can
								// succeed.
								val statusCode = response.raw().code
								val body = when {
									response.isSuccessful -> response.body()
									else -> null
								}
								val result = when {
									Unit::class == UserPersonalRecordValue::class && statusCode in 200..299 -> {
										val value = Unit as UserPersonalRecordValue
										Result.success(value)
									}

									body != null && statusCode in 200..299 -> Result.success(body)
									else -> {
										when (statusCode) {
											// 408 and 401 are mapped before the error body is
											// read, so their bodies are never parsed.
											408 -> Result.failure(
												NetworkServiceError.ConnectionError(
													ConnectionFailure.Timeout(
														null
													)
												)
											)

											401 -> Result.failure(AuthenticationError.Unauthorized)
											else -> {
												// The error body stream is read once here and the
												// string is reused for every error built below.
												val errorBodyString = response.errorBody()?.string()
												var parsedErrorJson: JsonElement? = null
												var messageCode: String? = null
												// A null body, invalid JSON or JSON that is not an
												// object throws here and is caught, leaving both
												// values null.
												try {
													parsedErrorJson =
														JsonParser.parseString(errorBodyString)
													messageCode =
														parsedErrorJson?.asJsonObject?.get("message")?.asString
												} catch (e: Throwable) {
													Firebase.crashlytics.recordException(e)
													parsedErrorJson = null
													messageCode = null
												}
												when {
													// 5xx is tested first, so a server error keeps its
													// body and message even if the message reads as
													// unauthorized.
													statusCode in 500..599 -> Result.failure(
														NetworkServiceError.ServerError(
															errorBodyString,
															messageCode
														)
													)

													// For a non-5xx status with no readable message, for
													// example a 404 with an HTML body, the parsed JSON
													// is kept but the message is null.
													messageCode == null -> Result.failure(
														NetworkServiceError.InvalidResponse(
															statusCode,
															errorBodyString,
															parsedErrorJson,
															null
														)
													)

													// The prefix match ignores letter case, so a 403
													// whose message begins with the UNAUTHORIZED raw
													// value still becomes Unauthorized. The last branch
													// calls the callback itself and returns, so it skips
													// the shared call at the end.
													messageCode.uppercase()
														.startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> Result.failure(
														AuthenticationError.Unauthorized
													)

													else -> return callback(
														Result.failure(
															NetworkServiceError.InvalidResponse(
																statusCode,
																errorBodyString,
																parsedErrorJson,
																messageCode
															)
														)
													)
												}
											}
										}
									}
								}
								callback(result)
							}

							override fun onFailure(call: Call<UserPersonalRecordValue>, t: Throwable) {
								// UnknownHostException and SocketTimeoutException get specific
								// connection errors, and any other throwable is wrapped as a
								// generic failure.
								val error = when (t) {
									is UnknownHostException -> NetworkServiceError.ConnectionError(
										ConnectionFailure.CannotResolveHost(t)
									)

									is SocketTimeoutException -> NetworkServiceError.ConnectionError(
										ConnectionFailure.Timeout(t)
									)

									else -> NetworkServiceError.Failure(t)
								}
								callback(Result.failure(error))
							}
						})
					})
				// This runs right after isAvailable is called, without waiting for its answer.
				call.element = personalRecordCall
			} catch (e: Throwable) {
				// The callback is called before the exception is recorded, so the caller is told
				// even if recording fails.
				callback(Result.failure(NetworkServiceError.Failure(e)))
				Firebase.crashlytics.recordException(e)
			}
		}
		if (result.exceptionOrNull() != null) {
			Log.e("retrofit", "Could not refresh token")
			callback(Result.failure(error))
		}
	}
}
