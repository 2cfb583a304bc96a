/*
 * Turns the result of the delete-user Retrofit call into a Result<Unit> for the caller's callback.
 * onResponse reads the raw HTTP code and treats 2xx as success. It maps 401, 408, 5xx and other
 * codes to typed errors, parsing the error body as JSON to look for a "message" string. onFailure
 * maps transport exceptions the same way. Each error then passes one repeated routing step:
 * Unauthorized, or an InvalidResponse whose httpCode is 401 or 5xx, starts a forced token refresh
 * with a path-specific retry object carrying callback, callRef, repository and token, and anything
 * else is delivered to callback as a failure.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.MigrationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Maps the delete-user response to a Result; auth (401) and 5xx invalid responses
// first force a token refresh and hand the error to a retry handler.
class DeleteUserCallback(
	private val callback: (Result<Unit>) -> Unit,
	private val callRef: Ref.ObjectRef<Call<Unit>>,
	private val repository: DefaultUserRepository,
	private val token: String,
) : Callback<Unit> {
	/**
	 * Each path through this method either calls callback once or passes it, without calling it,
	 * to a retry object through refreshToken.
	 */
	override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
		// The status comes from the raw OkHttp response, so the checks below see the HTTP code
		// exactly as received.
		val code = response.raw().code
		val body = if (response.isSuccessful) response.body() else null
		// Any 2xx counts as success, including 204 with no body, because the result type is Unit
		// and the body content is not needed.
		if (code in 200..299) {
			callback(Result.success(Unit))
			return
		} else if (body != null && code in 200..299) {
			callback(Result.success(body))
			return
		} else if (code == 401) {
			// The value here is the Unauthorized object, so the first branch below is taken: a
			// forced refresh with UnauthorizedRetry.
			val error: Throwable = AuthenticationError.Unauthorized
			when (error) {
				is AuthenticationError.Unauthorized -> {
					// The authentication data source is looked up through getInjected each time a
					// refresh is needed rather than held as a field.
					getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
						forceRefresh = true,
						callback = UnauthorizedRetry(
							callback = callback,
							callRef = callRef,
							error = error,
							repository = repository,
							token = token
						)
					)
				}
				else -> {
					when (error) {
						is NetworkServiceError.InvalidResponse -> {
							// Only 401 and 500..599 start a refresh. For example, an
							// InvalidResponse with httpCode 404 goes straight to Result.failure.
							when (error.httpCode) {
								401, in 500..599 -> {
									getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
										forceRefresh = true,
										callback = UnauthorizedRetry(
											callback = callback,
											callRef = callRef,
											error = error,
											repository = repository,
											token = token
										)
									)
								}
								else -> {
									callback(Result.failure(error))
								}
							}
						}
						else -> {
							callback(Result.failure(error))
						}
					}
				}
			}
		} else if (code == 408) {
			// A 408 status has no underlying exception, so this Timeout gets a null cause, unlike
			// the SocketTimeoutException path in onFailure.
			val error: Throwable = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
			when (error) {
				is AuthenticationError.Unauthorized -> {
					getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
						forceRefresh = true,
						callback = TimeoutRetry(
							callback = callback,
							callRef = callRef,
							error = error,
							repository = repository,
							token = token
						)
					)
				}
				else -> {
					when (error) {
						is NetworkServiceError.InvalidResponse -> {
							when (error.httpCode) {
								401, in 500..599 -> {
									getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
										forceRefresh = true,
										callback = TimeoutRetry(
											callback = callback,
											callRef = callRef,
											error = error,
											repository = repository,
											token = token
										)
									)
								}
								else -> {
									callback(Result.failure(error))
								}
							}
						}
						else -> {
							callback(Result.failure(error))
						}
					}
				}
			}
		} else {
			// For an unsuccessful response Retrofit puts the payload in errorBody. It is read into
			// a string once, and that string is reused both for parsing and inside the error
			// values built below.
			val bodyString = response.errorBody()?.string()
			var parsedResponseMessage: String? = null
			var parsedBody: JsonElement? = null
			try {
				parsedBody = JsonParser.parseString(bodyString)
				// A body that is not valid JSON, or JSON that is not an object, throws here, as
				// does a "message" that is an object, array or JSON null. A missing "message" key
				// leaves the message null without throwing.
				parsedResponseMessage = parsedBody?.asJsonObject?.get("message")?.asString
			} catch (e: Throwable) {
				// Parse failures are reported to Crashlytics and otherwise swallowed. Both values
				// are reset, so the code below just sees a null message.
				Firebase.crashlytics.recordException(e)
				parsedBody = null
				parsedResponseMessage = null
			}
			// Codes that reach this point are everything except 2xx, 401 and 408.
			when (code) {
				in 500..599 -> {
					// A server error keeps the raw body and any parsed message, and the routing
					// below then runs on a ServerError value.
					val error: Throwable = NetworkServiceError.ServerError(bodyString, parsedResponseMessage)
					when (error) {
						is AuthenticationError.Unauthorized -> {
							getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
								forceRefresh = true,
								callback = ServerErrorRetry(
									callback = callback,
									callRef = callRef,
									error = error,
									repository = repository,
									token = token
								)
							)
						}
						else -> {
							when (error) {
								is NetworkServiceError.InvalidResponse -> {
									when (error.httpCode) {
										401, in 500..599 -> {
											getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
												forceRefresh = true,
												callback = ServerErrorRetry(
													callback = callback,
													callRef = callRef,
													error = error,
													repository = repository,
													token = token
												)
											)
										}
										else -> {
											callback(Result.failure(error))
										}
									}
								}
								else -> {
									callback(Result.failure(error))
								}
							}
						}
					}
				}
				else -> {
					// Without a message string the response becomes an InvalidResponse holding the
					// raw and parsed body. For example, a 404 with body {"error":"x"} ends here.
					// The code is never 2xx, 401, 408 or 5xx at this point.
					if (parsedResponseMessage == null) {
						val error: Throwable = NetworkServiceError.InvalidResponse(
							code,
							bodyString,
							parsedBody,
							parsedResponseMessage
						)
						when (error) {
							is AuthenticationError.Unauthorized -> {
								getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
									forceRefresh = true,
									callback = MissingMessageRetry(
										callback = callback,
										callRef = callRef,
										error = error,
										repository = repository,
										token = token
									)
								)
							}
							else -> {
								when (error) {
									is NetworkServiceError.InvalidResponse -> {
										when (error.httpCode) {
											401, in 500..599 -> {
												getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
													forceRefresh = true,
													callback = MissingMessageRetry(
														callback = callback,
														callRef = callRef,
														error = error,
														repository = repository,
														token = token
													)
												)
											}
											else -> {
												callback(Result.failure(error))
											}
										}
									}
									else -> {
										callback(Result.failure(error))
									}
								}
							}
						}
						// This return skips the message-based checks below, which need a non-null
						// message.
						return
					}
					// Uppercasing both the message and the raw value makes the match
					// case-insensitive. Because only a prefix is checked, extra text after the raw
					// value still matches.
					val message = parsedResponseMessage.uppercase()
					when {
						message.startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
							// A message match yields Unauthorized whatever the status was, for
							// example 403, so the refresh with UnauthorizedMessageRetry is taken.
							val error: Throwable = AuthenticationError.Unauthorized
							when (error) {
								is AuthenticationError.Unauthorized -> {
									getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
										forceRefresh = true,
										callback = UnauthorizedMessageRetry(
											callback = callback,
											callRef = callRef,
											error = error,
											repository = repository,
											token = token
										)
									)
								}
								else -> {
									when (error) {
										is NetworkServiceError.InvalidResponse -> {
											when (error.httpCode) {
												401, in 500..599 -> {
													getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
														forceRefresh = true,
														callback = UnauthorizedMessageRetry(
															callback = callback,
															callRef = callRef,
															error = error,
															repository = repository,
															token = token
														)
													)
												}
												else -> {
													callback(Result.failure(error))
												}
											}
										}
										else -> {
											callback(Result.failure(error))
										}
									}
								}
							}
						}
						else -> {
							// Only an exact match between the uppercased message and
							// NO_DATA_IN_REALTIME_DB's raw value gives NoMigrationNeeded. Any
							// other message leaves this null and falls through to the
							// InvalidResponse below.
							val noMigrationError: Throwable? =
								if (message == ErrorMessage.NO_DATA_IN_REALTIME_DB.rawValue) MigrationError.NoMigrationNeeded
								else null
							// When a migration error exists, the returns inside the refresh
							// branches end the method. Otherwise the failure below is delivered
							// and the method returns, so the code after this block runs only for
							// unmatched messages.
							noMigrationError?.let {
								when (it) {
									is AuthenticationError.Unauthorized -> {
										getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
											forceRefresh = true,
											callback = NoMigrationRetry(
												callback = callback,
												callRef = callRef,
												error = it,
												repository = repository,
												token = token
											)
										)
										return
									}
									else -> {
										when (it) {
											is NetworkServiceError.InvalidResponse -> {
												when (it.httpCode) {
													401, in 500..599 -> {
														getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
															forceRefresh = true,
															callback = NoMigrationRetry(
																callback = callback,
																callRef = callRef,
																error = it,
																repository = repository,
																token = token
															)
														)
														return
													}
												}
											}
										}
									}
								}
								callback(Result.failure(it))
								return
							}
							// A message that matches neither known value becomes an
							// InvalidResponse that keeps the parsed message for the caller.
							val error: Throwable = NetworkServiceError.InvalidResponse(
								code,
								bodyString,
								parsedBody,
								parsedResponseMessage
							)
							when (error) {
								is AuthenticationError.Unauthorized -> {
									getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
										forceRefresh = true,
										callback = InvalidResponseRetry(
											callback = callback,
											callRef = callRef,
											error = error,
											repository = repository,
											token = token
										)
									)
								}
								else -> {
									when (error) {
										is NetworkServiceError.InvalidResponse -> {
											when (error.httpCode) {
												401, in 500..599 -> {
													getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
														forceRefresh = true,
														callback = InvalidResponseRetry(
															callback = callback,
															callRef = callRef,
															error = error,
															repository = repository,
															token = token
														)
													)
												}
												else -> {
													callback(Result.failure(error))
												}
											}
										}
										else -> {
											callback(Result.failure(error))
										}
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
	 * Retrofit calls this when no HTTP response arrived. The exception is wrapped in a typed error
	 * with t kept as its cause, then routed the same way as in onResponse.
	 */
	override fun onFailure(call: Call<Unit>, t: Throwable) {
		// UnknownHostException and SocketTimeoutException get their own ConnectionFailure kinds.
		// Every other Throwable, including other IO errors, becomes NetworkServiceError.Failure.
		when (t) {
			is UnknownHostException -> {
				val error: Throwable = NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(cause = t))
				when (error) {
					is AuthenticationError.Unauthorized -> {
						getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
							forceRefresh = true,
							callback = UnknownHostRetry(
								callback = callback,
								callRef = callRef,
								error = error,
								repository = repository,
								token = token
							)
						)
					}
					else -> {
						when (error) {
							is NetworkServiceError.InvalidResponse -> {
								when (error.httpCode) {
									401, in 500..599 -> {
										getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
											forceRefresh = true,
											callback = UnknownHostRetry(
												callback = callback,
												callRef = callRef,
												error = error,
												repository = repository,
												token = token
											)
										)
									}
									else -> {
										callback(Result.failure(error))
									}
								}
							}
							else -> {
								callback(Result.failure(error))
							}
						}
					}
				}
			}
			is SocketTimeoutException -> {
				// Unlike the 408 path, this Timeout keeps the socket exception as its cause, so
				// the original stack trace reaches the caller.
				val error: Throwable = NetworkServiceError.ConnectionError(cause = ConnectionFailure.Timeout(cause = t))
				when (error) {
					is AuthenticationError.Unauthorized -> {
						getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
							forceRefresh = true,
							callback = SocketTimeoutRetry(
								callback = callback,
								callRef = callRef,
								error = error,
								repository = repository,
								token = token
							)
						)
					}
					else -> {
						when (error) {
							is NetworkServiceError.InvalidResponse -> {
								when (error.httpCode) {
									401, in 500..599 -> {
										getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
											forceRefresh = true,
											callback = SocketTimeoutRetry(
												callback = callback,
												callRef = callRef,
												error = error,
												repository = repository,
												token = token
											)
										)
									}
									else -> {
										callback(Result.failure(error))
									}
								}
							}
							else -> {
								callback(Result.failure(error))
							}
						}
					}
				}
			}
			else -> {
				// The generic wrapper is the catch-all, so no exception from the call is dropped
				// without reaching callback or a retry.
				val error: Throwable = NetworkServiceError.Failure(cause = t)
				when (error) {
					is AuthenticationError.Unauthorized -> {
						getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
							forceRefresh = true,
							callback = FailureRetry(
								callback = callback,
								callRef = callRef,
								error = error,
								repository = repository,
								token = token
							)
						)
					}
					else -> {
						when (error) {
							is NetworkServiceError.InvalidResponse -> {
								when (error.httpCode) {
									401, in 500..599 -> {
										getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
											forceRefresh = true,
											callback = FailureRetry(
												callback = callback,
												callRef = callRef,
												error = error,
												repository = repository,
												token = token
											)
										)
									}
									else -> {
										callback(Result.failure(error))
									}
								}
							}
							else -> {
								callback(Result.failure(error))
							}
						}
					}
				}
			}
		}
	}
}
