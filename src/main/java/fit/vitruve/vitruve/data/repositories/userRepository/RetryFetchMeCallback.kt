/*
 * Turns the Retrofit outcome of the user request into a Result and passes it to the stored
 * callback once per response or failure. A 2xx response with a body succeeds. Error responses are
 * classified first by status code, then by the "message" field read from the JSON error body, into
 * authentication, connection, server or invalid-response errors. Transport exceptions reported
 * through onFailure become connection errors or a generic failure.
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
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Class used to handle the response of the user data request in [DefaultUserRepository.getCurrentUser].
 */
internal class RetryFetchMeCallback(

    /** The callback that is eventually to be triggered with the user data. */
    private val callback: (Result<UserDto>) -> Unit

) : Callback<UserDto> {

    /**
     * The status is taken from the raw response, and any code from 200 to 299 counts as success.
     */
    override fun onResponse(
        call: Call<UserDto>,
        response: Response<UserDto>
    ) {
        val statusCode: Int = response.raw().code
        val isSuccessful: Boolean = 200 <= statusCode && statusCode < 300
        val body: UserDto? = if (response.isSuccessful) response.body() else null

        // Each error path calls the callback and returns early, so the final callback call is
        // reached only by the two success branches.
        val result: Result<UserDto> = when {
            UserDto::class == Unit::class && isSuccessful -> {
                @Suppress("UNCHECKED_CAST") val dto = Unit as UserDto
                Result.success(dto)
            }

            // A 2xx without a body, such as a 204, falls into the error branch. Its missing error
            // body fails to parse, so it ends as InvalidResponse(204, null, null, null).
            body != null && isSuccessful -> {
                Result.success(body)
            }

            else -> {
                // 401 and 408 are decided by status alone, before the error body is read.
                if (statusCode == 401) {
                    val error: Throwable = AuthenticationError.Unauthorized
                    callback(Result.failure(error))
                } else if (statusCode == 408) {
                    val error = NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(null)
                    )
                    callback(Result.failure(error))
                } else {
                    // The error body is read once, and the same string feeds both the parser and
                    // the error objects below.
                    val rawErrorMessage: String? =  response.errorBody()?.string()
                    var errorMessage: String? = null
                    var parsedErrorMessage: JsonElement? = null
                    // A body that is missing, not JSON, or JSON but not an object throws here. The
                    // exception is recorded and both the parsed tree and the message end up null,
                    // so only the status code decides the outcome.
                    try {
                        parsedErrorMessage = JsonParser.parseString(rawErrorMessage)
                        errorMessage = parsedErrorMessage?.asJsonObject?.get("message")?.asString
                    } catch (e: Throwable) {
                        Firebase.crashlytics.recordException(e)
                        parsedErrorMessage = null
                    }

                    when {
                        // Server statuses are checked before the message, so a 503 whose body
                        // mentions unauthorized is still a ServerError.
                        statusCode in 500..599 -> {
                            val error = NetworkServiceError.ServerError(
                                rawErrorMessage,
                                errorMessage
                            )
                            callback(Result.failure(error))
                        }

                        // This is a case-insensitive prefix match, so a message that starts with
                        // the UNAUTHORIZED raw value, in any letter case and followed by more
                        // text, still maps to Unauthorized.
                        errorMessage != null
                                && errorMessage.uppercase()
                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                            val error: Throwable = AuthenticationError.Unauthorized
                            callback(Result.failure(error))
                        }

                        errorMessage != null -> {
                            // Only the message is uppercased, so a raw value can match only if it
                            // is itself written in upper case. A message that matches nothing
                            // keeps its text inside InvalidResponse.
                            val authError: AuthenticationError? = when (errorMessage.uppercase()) {
                                ErrorMessage.ERROR_USER_NOT_FOUND.rawValue ->
                                    AuthenticationError.UserNotRegistered

                                ErrorMessage.USER_NOT_REGISTERED.rawValue ->
                                    AuthenticationError.UserNotRegistered

                                ErrorMessage.EMAIL_NOT_VERIFIED.rawValue ->
                                    AuthenticationError.EmailNotVerified

                                else ->
                                    null
                            }
                            if (authError != null) {
                                callback(Result.failure(authError))
                            } else {
                                val error = NetworkServiceError.InvalidResponse(
                                    statusCode,
                                    rawErrorMessage,
                                    parsedErrorMessage,
                                    errorMessage
                                )
                                callback(Result.failure(error))
                            }
                        }

                        else -> {
                            // This is reached when there is no readable message. For example, a
                            // 404 with body {"error":"x"} gives InvalidResponse(404, the raw text,
                            // the parsed object, null).
                            val error = NetworkServiceError.InvalidResponse(
                                statusCode,
                                rawErrorMessage,
                                parsedErrorMessage,
                                null
                            )
                            callback(Result.failure(error))
                        }
                    }
                }

                return
            }
        }

        callback(result)
    }

    /**
     * Retrofit calls this when no HTTP response arrived. DNS failures and timeouts get their own
     * connection failures, and any other exception becomes Failure.
     */
    override fun onFailure(
        call: Call<UserDto>,
        t: Throwable
    ) {
        val error: NetworkServiceError
        when (t) {
            is UnknownHostException -> {
                error = NetworkServiceError.ConnectionError(
                    ConnectionFailure.CannotResolveHost(t)
                )
                callback(Result.failure(error))
            }
            is SocketTimeoutException -> {
                error = NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(t)
                )
                callback(Result.failure(error))
            }
            else -> {
                error = NetworkServiceError.Failure(t)
                callback(Result.failure(error))
            }
        }
    }
}
