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
 * Callback class for the user creation process.
 *
 * This class implements the Callback interface from Retrofit and deals with the response from the 
 * UserDto creation request.
 *
 * @property callback A function to be invoked with the result of the operation, whether successful
 * or failed.
 */
internal class CreateUserCallback(private val callback: (Result<UserDto>) -> Unit) : Callback<UserDto> {

    /**
     * Handles responses from the UserDto creation request.
     *
     * When a successful response with a body is received, it invokes the callback with a Success
     * result containing the UserDto (or Unit for a Unit-typed call).
     *
     * Otherwise, it checks the status code and the error message. Depending on these details, it
     * will invoke the callback with a specific Failure result, indicating the nature of the error
     * such as ServerError, InvalidResponse, Unauthorized, Timeout, or a CreateUserError.
     *
     * @param call The Call object corresponding to the current request.
     * @param response The Response object containing the server's response data.
     */
    override fun onResponse(call: Call<UserDto>, response: Response<UserDto>) {
        // Only a successful response yields a body, so an error response can never reach the
        // success branch below.
        val status = response.raw().code
        val body = if (response.isSuccessful) response.body() else null

        val result: Result<UserDto>
        if (UserDto::class.java == Unit::class.java && status in 200..299) {
            @Suppress("UNCHECKED_CAST")
            result = Result.success(Unit as UserDto)
        } else if (body != null && status in 200..299) {
            // A 2xx status with an empty body is not a success here; it falls through to
            // error-body parsing.
            result = Result.success(body)
        } else if (status == 401) {
            result = Result.failure(AuthenticationError.Unauthorized)
        } else if (status == 408) {
            result = Result.failure(NetworkServiceError.ConnectionError(
                ConnectionFailure.Timeout(null)
            ))
        } else {
            // The error body can be read only once, and a missing body gives null.
            val rawErrorBody: String? = response.errorBody()?.string()
            var element: JsonElement? = null
            // Any parse failure (null or non-JSON body, non-object root, non-string "message") is
            // recorded to Crashlytics and leaves both element and messageVal null.
            val messageVal: String? = try {
                element = JsonParser.parseString(rawErrorBody)
                element?.asJsonObject?.get("message")?.asString
            } catch (ex: Throwable) {
                Firebase.crashlytics.recordException(ex)
                element = null
                null
            }

            // Status is checked before the message, so any 5xx becomes ServerError even when the
            // body holds a recognised message.
            if (status in 500..599) {
                result = Result.failure(NetworkServiceError.ServerError(rawErrorBody, messageVal))
            } else if (messageVal == null) {
                result = Result.failure(NetworkServiceError.InvalidResponse(
                    status,
                    rawErrorBody,
                    element,
                    null
                ))
            } else if (messageVal.uppercase(Locale.ROOT)
                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT))) {
                result = Result.failure(AuthenticationError.Unauthorized)
            } else {
                val vitruveError: CreateUserError? =
                    when (messageVal.uppercase(Locale.ROOT)) {
                        ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue ->
                            CreateUserError.MissingMandatoryFields()

                        ErrorMessage.INVALID_FORMAT_OF_SPORTS_FIELD.rawValue ->
                            CreateUserError.InvalidSportsFieldFormat()

                        ErrorMessage.INVALID_NAME_LENGTH.rawValue ->
                            CreateUserError.InvalidNameLength()

                        ErrorMessage.INVALID_LAST_NAME_LENGTH.rawValue ->
                            CreateUserError.InvalidLastNameLength()

                        ErrorMessage.INVALID_HEIGHT.rawValue ->
                            CreateUserError.InvalidHeightValue()

                        ErrorMessage.INVALID_WEIGHTS_FORMAT.rawValue ->
                            CreateUserError.InvalidWeightsFormat()

                        ErrorMessage.INVALID_BIRTHDATE_FORMAT.rawValue ->
                            CreateUserError.InvalidBirthDate()

                        ErrorMessage.INVALID_REGISTERED_FORMAT.rawValue ->
                            CreateUserError.InvalidRegisteredFieldFormat()

                        else -> null
                    }

                // This branch returns early without assigning result, so the shared invoke below
                // is skipped.
                if (vitruveError != null) {
                    callback(Result.failure(vitruveError))
                    return
                } else {
                    // A readable but unrecognised message is kept in the failure for inspection.
                    result = Result.failure(NetworkServiceError.InvalidResponse(
                        status,
                        rawErrorBody,
                        element,
                        messageVal
                    ))
                }
            }
        }

        // Every path that reaches here has assigned result exactly once, so the callback fires
        // once per response.
        callback.invoke(result)
    }

    /**
     * Handles failures that occur during the UserDto creation request.
     *
     * This function is called when a failure occurs, such as when the server is unreachable or 
     * there's a problem with the local device's network configuration. Depending on the type of 
     * exception, it will invoke the callback with a specific Failure result, indicating the nature 
     * of the error such as CannotResolveHost, Timeout, or Failure.
     *
     * @param call The Call object corresponding to the current request.
     * @param t The throwable error that caused the failure.
     */
    override fun onFailure(call: Call<UserDto>, t: Throwable) {
        // Only host-resolution and socket-timeout failures get specific types. Any other throwable
        // is wrapped unchanged in Failure.
        when (t) {
            is UnknownHostException -> {
                val networkError = NetworkServiceError.ConnectionError(
                    ConnectionFailure.CannotResolveHost(t)
                )
                callback.invoke(Result.failure(networkError))
            }

            is SocketTimeoutException -> {
                val networkError = NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(t)
                )
                callback.invoke(Result.failure(networkError))
            }

            else -> {
                callback.invoke(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
