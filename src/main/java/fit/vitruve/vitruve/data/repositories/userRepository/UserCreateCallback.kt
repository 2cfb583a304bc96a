/*
 * Turns the outcome of an enqueued user-creation call into a Result<UserDto> and hands it to the
 * stored callback. onResponse accepts a 2xx response with a body and maps 401 and 408 directly.
 * For other codes it reads a message field from the JSON error body, which selects a server,
 * authentication, field-validation or generic invalid-response failure. onFailure classifies
 * transport exceptions by type, and Retrofit calls only one of the two per enqueued call.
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

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserCreateCallback(private val callback: (Result<UserDto>) -> Unit) : Callback<UserDto> {

    override fun onResponse(call: Call<UserDto>, response: Response<UserDto>) {
        val code = response.raw().code
        // The body is read only for successful responses, so an error payload is never treated as
        // a user.
        val responseBody = if (response.isSuccessful) response.body() else null
        // A Unit-typed endpoint succeeds on any 2xx response, with or without a body
        val result: Result<UserDto> = if (UserDto::class == Unit::class && code in 200..299) {
            @Suppress("UNCHECKED_CAST")
            Result.success(Unit as UserDto)
        } else if (responseBody != null && code in 200..299) {
            Result.success(responseBody)
        } else when (code) {
            401 -> Result.failure(AuthenticationError.Unauthorized)
            // A 408 has no exception to attach, so the timeout cause is null.
            408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
            else -> {
                // The error body can be consumed only once, so the string is kept and reused for
                // parsing and for the failure payloads.
                val errorString = response.errorBody()?.string()
                var element: JsonElement? = null
                // A missing message field gives null without throwing; a body that does not parse
                // to a JSON object throws, is logged to Crashlytics and also yields null.
                val errorMessage = try {
                    element = JsonParser.parseString(errorString)
                    element?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    Firebase.crashlytics.recordException(e)
                    // element may already hold a parsed non-object value when asJsonObject throws,
                    // so it is cleared to keep a failed parse out of InvalidResponse.
                    element = null
                    null
                }
                // Checked before the message, so a 5xx is a ServerError even when its message
                // matches a known validation text.
                if (code in 500..599) {
                    Result.failure(NetworkServiceError.ServerError(errorString, errorMessage))
                } else if (errorMessage != null) {
                    // Prefix match ignoring case: any message starting with the UNAUTHORIZED raw
                    // value becomes Unauthorized, whatever its non-5xx code.
                    if (errorMessage.uppercase()
                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                    )
                        Result.failure(AuthenticationError.Unauthorized)
                    else {
                        var error: Throwable? = null
                        // Unlike the prefix check, these require the whole uppercased message to
                        // equal a raw value.
                        when (errorMessage.uppercase()) {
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
                        if (error != null) {
                            Result.failure(error)
                        } else {
                            // An unrecognised message keeps the code, raw body, parsed element and
                            // message for diagnosis.
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    code,
                                    errorString,
                                    element,
                                    errorMessage
                                )
                            )
                        }
                    }
                } else {
                    Result.failure(
                        NetworkServiceError.InvalidResponse(
                            code,
                            errorString,
                            element,
                            null
                        )
                    )
                }
            }
        }
        callback(result)
    }

    /**
     * The exception type picks the failure: an unresolved host or a socket timeout keeps its cause
     * as a connection error, and anything else is wrapped as a generic Failure.
     */
    override fun onFailure(call: Call<UserDto>, t: Throwable) {
        if (t is UnknownHostException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
        } else if (t is SocketTimeoutException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
        } else
            callback(Result.failure(NetworkServiceError.Failure(t)))
    }
}
