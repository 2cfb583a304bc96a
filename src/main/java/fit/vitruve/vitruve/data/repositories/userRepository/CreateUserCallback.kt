/*
 * Turns the outcome of a create-user network call into a Result for the caller, sorting HTTP
 * statuses and error bodies into typed errors. Retrofit calls onResponse or onFailure, and both
 * pass their Result through the private callback property. That property either forwards the
 * Result to the caller's function or, for authorization-like failures when retry context was
 * given, hands control to a token refresh. The retry context is only passed on the first attempt,
 * so the retried request reports its result without another refresh.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.CreateUserError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.UserDto

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.Result

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import kotlin.jvm.internal.Ref
import fit.vitruve.vitruve.data.models.user.NewVitruveUserDto

/**
 * Maps a create-user response or transport failure to a Result. Each path invokes callback once.
 * Given the request's data (its first attempt), an unauthorized or 401/5xx failure forces a token
 * refresh and one retry of the request instead.
 */
class CreateUserCallback(
    callback: (Result<UserDto>) -> Unit,
    callRef: Ref.ObjectRef<Call<UserDto>?>? = null,
    repository: DefaultUserRepository? = null,
    token: String = "",
    user: NewVitruveUserDto? = null,
) : Callback<UserDto> {
    /**
     * Inside this lambda the name callback refers to the constructor parameter, so a forwarded
     * result goes straight to the caller. Retry needs repository, callRef and user all non-null.
     * Example: an InvalidResponse with httpCode 503 triggers a forced refresh, while one with 404
     * is forwarded unchanged.
     */
    private val callback: (Result<UserDto>) -> Unit = { result ->
        val error = result.exceptionOrNull()
        if (repository != null && callRef != null && user != null && error != null && (error is AuthenticationError.Unauthorized ||
                (error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..599)))
        ) getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
            true, CreateUserTokenHandler(callback, callRef, error, repository, token, user)
        ) else callback(result)
    }

    override fun onResponse(call: Call<UserDto>, response: Response<UserDto>) {
        // manage the request result

        val httpStatus = response.raw().code

        // The body is read only for successful responses; for a 2xx with an empty body, answer
        // stays null and the else branch below handles it.
        val answer = if (response.isSuccessful) response.body() else null

        when {
            UserDto::class == Unit::class && httpStatus in 200..299 ->
                return callback(Result.success(Unit as UserDto))

            answer != null && httpStatus in 200..299 ->
                return callback(Result.success(answer))

            // A 401 becomes Unauthorized, which the wrapper treats as a reason to refresh the
            // token.
            response.raw().code == 401 ->
                return callback(Result.failure(AuthenticationError.Unauthorized))

            // A 408 is reported as a timeout with no underlying exception, unlike the
            // SocketTimeoutException case in onFailure, which keeps its cause.
            response.raw().code == 408 ->
                return callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(null)
                        )
                    )
                )
            else -> {
                val data = response.errorBody()?.string()
                var message: String? = null
                var json: JsonElement? = null
                // Parse or read failures, such as a body that is a JSON array, are recorded to
                // Crashlytics and clear json; a JSON object without a message key leaves message
                // null without any exception.
                try {
                    json = JsonParser.parseString(data)
                    message = json?.asJsonObject?.get("message")?.asString
                } catch (err: Throwable) {
                    Firebase.crashlytics.recordException(err)
                    json = null
                }

                // Server errors are reported as ServerError before any message checks, and the
                // wrapper's retry test does not match ServerError.
                if (httpStatus in (500..599)) {
                    return callback(Result.failure(NetworkServiceError.ServerError(data, message)))
                }

                // Without a message, the status and raw body are still passed on so the caller can
                // inspect them.
                if (message == null) {
                    return callback(
                        Result.failure(
                            NetworkServiceError.InvalidResponse(
                                httpStatus,
                                data,
                                json,
                                null
                            )
                        )
                    )
                }

                // Compared case-insensitively as a prefix, so a message that starts with the
                // unauthorized text and adds more detail still maps to Unauthorized.
                if (message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                    return callback(Result.failure(AuthenticationError.Unauthorized))
                }

                var error: CreateUserError? = null

                // Only the message is upper-cased here, so a case matches only if its rawValue is
                // itself stored in upper case.
                when (message.uppercase()) {
                    ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue ->
                        error = CreateUserError.MissingMandatoryFields()
                    ErrorMessage.INVALID_FORMAT_OF_SPORTS_FIELD.rawValue ->
                        error = CreateUserError.InvalidSportsFieldFormat()
                    ErrorMessage.INVALID_NAME_LENGTH.rawValue ->
                        error = CreateUserError.InvalidNameLength()
                    ErrorMessage.INVALID_LAST_NAME_LENGTH.rawValue ->
                        error = CreateUserError.InvalidLastNameLength()
                    ErrorMessage.INVALID_HEIGHT.rawValue ->
                        error = CreateUserError.InvalidHeightValue()
                    ErrorMessage.INVALID_WEIGHTS_FORMAT.rawValue ->
                        error = CreateUserError.InvalidWeightsFormat()
                    ErrorMessage.INVALID_BIRTHDATE_FORMAT.rawValue ->
                        error = CreateUserError.InvalidBirthDate()
                    ErrorMessage.INVALID_REGISTERED_FORMAT.rawValue ->
                        error = CreateUserError.InvalidRegisteredFieldFormat()
                }

                // A message that matches none of the known cases falls back to InvalidResponse
                // carrying that message.
                error?.let {
                    callback(Result.failure(it))
                } ?: run {
                    callback(
                        Result.failure(
                            NetworkServiceError.InvalidResponse(
                                httpStatus,
                                data,
                                json,
                                message
                            )
                        )
                    )
                }
            }
        }
    }

    override fun onFailure(call: Call<UserDto>, t: Throwable) {
        // DNS failure and socket timeout get their own ConnectionFailure kinds; every other
        // throwable becomes a generic Failure.
        when (t) {
            is UnknownHostException ->
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))

            is SocketTimeoutException ->
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))

            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
