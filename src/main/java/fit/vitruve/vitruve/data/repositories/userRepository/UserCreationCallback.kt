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
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callback implementation for the user creation API call.
 *
 * This callback handles the response from the server when creating a new user. It processes
 * the response and invokes the provided callback function with either a success result or
 * a failure, depending on the response from the server. The function also handles different
 * types of errors (e.g., authentication errors, invalid data) and maps them to appropriate
 * error types.
 */
class UserCreationCallback(private val callback: (Result<UserDto>) -> Unit) : Callback<UserDto> {

    /**
     * Called when a response is received from the server.
     *
     * This function checks whether the response was successful, extracts the necessary data,
     * and handles different error cases, including invalid user data and authentication issues.
     * The callback function is invoked with the appropriate result (success or failure).
     *
     * @param call The original HTTP call made to the server.
     * @param response The response received from the server.
     */
    override fun onResponse(call: Call<UserDto>, response: Response<UserDto>) {
        // This branch runs only when the expected body type is Unit. For UserDto the else branch
        // below handles every response.
        val result: Result<UserDto> = if (UserDto::class == Unit::class &&
            response.raw().code in 200..299
        ) {
            Result.success(Unit as UserDto)
        } else {
            (response.body()?.takeIf { response.raw().code in 200..299 }?.let {
                Result.success(it)
            } ?: run {
                var cause: Throwable? = null
                // A 401 maps straight to Unauthorized, without reading the error body.
                if (response.raw().code == 401) {
                    Result.failure(
                        AuthenticationError.Unauthorized
                    )
                } else if (response.raw().code == 408) {
                    // A 408 is reported like a socket timeout, but no throwable is attached.
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(null)
                        )
                    )
                } else {
                    // The error body can be read only once, so it is read here and reused by every
                    // branch below.
                    val errorBodyString = response.errorBody()?.string()
                    var jsonElement: JsonElement? = null
                    var errorMessage: String? = null
                    // If parsing fails, the exception is recorded and both values are reset to
                    // null. This includes a body that is not a JSON object or whose "message" is
                    // not a string. The response is then still mapped by its status code.
                    try {
                        jsonElement = JsonParser.parseString(errorBodyString)
                        errorMessage = jsonElement?.asJsonObject?.get("message")?.asString
                    } catch (e: Throwable) {
                        Firebase.crashlytics.recordException(e)
                        jsonElement = null
                        errorMessage = null
                    }
                    // A 5xx status takes priority over any message-based mapping, even when the
                    // message says unauthorized.
                    if (response.raw().code in 500..599) {
                        Result.failure(
                            NetworkServiceError.ServerError(
                                errorBodyString,
                                errorMessage
                            )
                        )
                    } else if (errorMessage != null &&
                        errorMessage.uppercase(Locale.ROOT)
                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT))
                    ) {
                        // This is a case-insensitive prefix match, so a message that begins with
                        // the unauthorized text and adds detail still ends up here.
                        Result.failure(
                            AuthenticationError.Unauthorized
                        )
                    } else {
                        // The message is uppercased with Locale.ROOT so that case rules do not
                        // change with the device language. The rawValues are compared as they are,
                        // so only uppercase rawValues can match.
                        cause = when (errorMessage?.uppercase(Locale.ROOT)) {
                            ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> {
                                CreateUserError.MissingMandatoryFields()
                            }

                            ErrorMessage.INVALID_FORMAT_OF_SPORTS_FIELD.rawValue -> {
                                CreateUserError.InvalidSportsFieldFormat()
                            }

                            ErrorMessage.INVALID_NAME_LENGTH.rawValue -> {
                                CreateUserError.InvalidNameLength()
                            }

                            ErrorMessage.INVALID_LAST_NAME_LENGTH.rawValue -> {
                                CreateUserError.InvalidLastNameLength()
                            }

                            ErrorMessage.INVALID_HEIGHT.rawValue -> {
                                CreateUserError.InvalidHeightValue()
                            }

                            ErrorMessage.INVALID_WEIGHTS_FORMAT.rawValue -> {
                                CreateUserError.InvalidWeightsFormat()
                            }

                            ErrorMessage.INVALID_BIRTHDATE_FORMAT.rawValue -> {
                                CreateUserError.InvalidBirthDate()
                            }

                            ErrorMessage.INVALID_REGISTERED_FORMAT.rawValue -> {
                                CreateUserError.InvalidRegisteredFieldFormat()
                            }

                            else -> {
                                null
                            }
                        }
                        if (cause != null) {
                            Result.failure(cause)
                        } else {
                            // An unrecognised or missing message becomes InvalidResponse. It keeps
                            // the status, the raw body, the parsed JSON and the message.
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    response.raw().code,
                                    errorBodyString,
                                    jsonElement,
                                    errorMessage
                                )
                            )
                        }
                    }
                }
            })
        }
        // The callback is invoked exactly once for each response.
        callback(result)
    }

    /**
     * Called when the HTTP call fails.
     *
     * This function checks for specific failures such as unknown host or socket timeouts and
     * invokes the callback with an appropriate error result.
     *
     * @param call The original HTTP call made to the server.
     * @param t The throwable containing the error information.
     */
    override fun onFailure(call: Call<UserDto>, t: Throwable) {
        // Transport failures are mapped by type. Unresolvable hosts and socket timeouts become
        // connection errors; everything else is wrapped as a generic Failure.
        val result: Result<UserDto> = if (t is UnknownHostException) {
            Result.failure(
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.CannotResolveHost(t)
                )
            )
        }
        else if (t is SocketTimeoutException) {
            Result.failure(
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(t)
                )
            )
        }
        else {
            Result.failure(NetworkServiceError.Failure(t))
        }
        callback(result)
    }
}
