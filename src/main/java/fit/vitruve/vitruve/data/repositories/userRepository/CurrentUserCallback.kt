/*
 * Maps the outcome of a current-user request into a Result for a caller. Retrofit calls onResponse
 * or onFailure, and both pass their mapped result through the private callback wrapper. When it is
 * built with a repository and call ref, the wrapper catches authentication-style failures, calls
 * refreshToken with true on the injected Firebase authentication source, and leaves the rest of
 * the flow to a RefreshedTokenHandler. Otherwise each result goes straight to the caller.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.UserDto
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import kotlin.jvm.internal.Ref

/**
 * Maps the response of the current user request to a [Result] and hands it to [callback]. Given
 * the request's data (its first attempt), an unauthorized or 401/5xx failure forces a token refresh
 * and one retry of the request instead.
 */
class CurrentUserCallback(
    callback: (Result<UserDto>) -> Unit,
    callRef: Ref.ObjectRef<Call<UserDto>?>? = null,
    repository: DefaultUserRepository? = null,
    token: String = "",
    deviceId: String = "",
) : Callback<UserDto> {
    /**
     * Inside this initializer, callback names the constructor parameter, so results reach the
     * caller's function rather than this property. A refresh happens only for Unauthorized, or for
     * an InvalidResponse with code 401 or 500–599, and only when both repository and callRef were
     * given. For example, a 404 mapped to InvalidResponse is passed on unchanged.
     */
    private val callback: (Result<UserDto>) -> Unit = { result ->
        val error = result.exceptionOrNull()
        if (repository != null && callRef != null && error != null && (error is AuthenticationError.Unauthorized ||
                (error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..599)))
        ) getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
            true, RefreshedTokenHandler(callback, callRef, error, repository, token, deviceId)
        ) else callback(result)
    }

    override fun onResponse(call: Call<UserDto>, response: Response<UserDto>) {
        // The raw HTTP code decides the branch. The body is read only on success, so an error
        // response always yields a null body.
        val statusCode = response.raw().code
        val body = if (response.isSuccessful) response.body() else null
		// Anything but a 2xx with a body counts as an error, including a 2xx whose body is null.
		callback(
			when {
				(body == null || statusCode !in 200..299) -> {
					when (statusCode) {
						// A 401 maps straight to Unauthorized without reading the error body.
						HttpURLConnection.HTTP_UNAUTHORIZED -> {
							Result.failure(AuthenticationError.Unauthorized)
						}

						// A 408 from the server carries no exception, hence the null cause.
						HttpURLConnection.HTTP_CLIENT_TIMEOUT -> {
							Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
						}

						else -> {
							// The error body stream is consumed once here, and the string is
							// reused both for parsing and in the error payload.
							val errorBodyString = response.errorBody()?.string()
							// Reads the "message" field of a JSON error body; parse failures are reported and ignored
							var errorJson: JsonElement? = null
							val message: String? = try {
								errorJson = JsonParser.parseString(errorBodyString)
								errorJson?.asJsonObject?.get("message")?.asString
							} catch (t: Throwable) {
								Firebase.crashlytics.recordException(t)
								errorJson = null
								null
							}
							// Any 5xx is a server error whatever its message; other codes are
							// classified by the parsed message.
							when (statusCode) {
								in 500..599 -> {
									Result.failure(
										NetworkServiceError.ServerError(
											errorBodyString,
											message
										)
									)
								}

								else -> if (message == null) {
									// Without a readable message, only the code, the raw body and
									// any parsed JSON are kept.
									Result.failure(
										NetworkServiceError.InvalidResponse(
											statusCode,
											errorBodyString,
											errorJson,
											null
										)
									)
								} else {
									// Both sides are uppercased, so any message starting with the
									// UNAUTHORIZED raw value, in any case, counts as Unauthorized.
									if (message.uppercase()
											.startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
									) {
										Result.failure(AuthenticationError.Unauthorized)
									} else {
										// This is an exact match of the uppercased message, and
										// both not-found and not-registered become
										// UserNotRegistered.
										val error: Throwable? = when (message.uppercase()) {
											ErrorMessage.ERROR_USER_NOT_FOUND.rawValue -> {
												AuthenticationError.UserNotRegistered
											}
											ErrorMessage.USER_NOT_REGISTERED.rawValue -> {
												AuthenticationError.UserNotRegistered
											}
											ErrorMessage.EMAIL_NOT_VERIFIED.rawValue -> AuthenticationError.EmailNotVerified
											else -> null
										}
										if (error == null) {
											// An unrecognised message is kept inside
											// InvalidResponse together with the code and body.
											Result.failure(
												NetworkServiceError.InvalidResponse(
													statusCode,
													errorBodyString,
													errorJson,
													message
												)
											)
										} else {
											Result.failure(error)
										}
									}
								}
							}
						}
					}
				}
				else -> Result.success(body)
			}
		)
    }

    override fun onFailure(call: Call<UserDto>, t: Throwable) {
        // An unresolved host and a socket timeout get their own connection errors, and anything
        // else is wrapped as a generic Failure. All of them pass through the refresh-aware
        // wrapper.
        when (t) {
            is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
