/*
 * Turns the Retrofit outcome of a user update into a Result for the caller's callback. onResponse
 * accepts parsed 2xx bodies as success and maps 401 and 408 by status alone. For any other status
 * it reads the error body as JSON and uses its "message" field to pick a server error, an
 * authentication error, a specific UpdateUserError or a generic invalid response. onFailure maps
 * transport exceptions to connection errors. Each branch ends in one call to the callback.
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
import fit.vitruve.vitruve.data.models.errors.UpdateUserError
import fit.vitruve.vitruve.data.models.user.UserDto
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpdateUserCallback(
    private val callback: (Result<UserDto>) -> Unit,
) : Callback<UserDto> {
    override fun onResponse(
        call: Call<UserDto>,
        response: Response<UserDto>
    ) {
        val httpCode = response.raw().code
        val model = if (response.isSuccessful) response.body() else null

        // A response counts as a model success only when Retrofit produced a non-null body and the
        // code is in 200..299. A 204 with no body therefore falls through to the else branch.
        val modelResponse = model != null && httpCode in 200 until 300

        when {
            (UserDto::class == Unit::class && httpCode in 200 until 300) -> {
                @Suppress("UNCHECKED_CAST")
                callback(Result.success(Unit as UserDto))
            }
            modelResponse -> callback(Result.success(model as UserDto))
            // 401 and 408 are decided before the error body is read, so their bodies are never
            // inspected.
            httpCode == 401 -> callback(Result.failure(AuthenticationError.Unauthorized))
            httpCode == 408 -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
            else -> {
                // The error body is read once into a string, which is then used both for parsing
                // and as the raw response passed on in errors.
                val errorBody = response.errorBody()?.string()
                var jsonResponse: JsonElement? = null
                // A missing "message" key yields null without throwing. A null or non-JSON body, a
                // non-object root or a non-string message throws, and the catch below handles it.
                val errorMessageVitruve = try {
                    jsonResponse = JsonParser.parseString(errorBody)
                    jsonResponse
                        ?.asJsonObject
                        ?.get("message")
                        ?.asString
                } catch (e: Throwable) {
                    Firebase.crashlytics.recordException(e)
                    // Reset so that a body that parsed but failed a later step is not passed on as
                    // jsonResponse.
                    jsonResponse = null
                    null
                }
                // Any 5xx status takes precedence over the message. A 503 with a readable message
                // still becomes ServerError, carrying both the raw body and that message.
                if (httpCode in 500 until 600) {
                    return callback(
                        Result.failure(
                            NetworkServiceError.ServerError(
                                httpResponse = errorBody,
                                serverMessage = errorMessageVitruve,
                            )
                        )
                    )
                }
                // A non-5xx code without a readable message, for example a 400 with a plain-text
                // body, becomes InvalidResponse with the status and raw body.
                if (errorMessageVitruve == null) {
                    return callback(
                        Result.failure(
                            NetworkServiceError.InvalidResponse(
                                statusCode = httpCode,
                                rawResponse = errorBody,
                                jsonResponse = jsonResponse,
                                errorMessage = errorMessageVitruve
                            )
                        )
                    )
                }
                // Case-insensitive prefix match, so a message beginning with the UNAUTHORIZED text
                // is treated as an authentication failure even under a status such as 403.
                if (errorMessageVitruve.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                    return callback(Result.failure(AuthenticationError.Unauthorized))
                }

                // The upper-cased message must equal one rawValue exactly. An unmatched message
                // gives null and falls through to InvalidResponse, which keeps that message.
                val error = when (errorMessageVitruve.uppercase()) {
                    ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> UpdateUserError.MissingMandatoryFields()
                    ErrorMessage.MANDATORY_FIELDS_CANNOT_BE_NULL.rawValue -> UpdateUserError.MandatoryFieldsCannotBeNull()
                    ErrorMessage.INVALID_NAME_LENGTH.rawValue -> UpdateUserError.InvalidNameLength()
                    ErrorMessage.INVALID_LAST_NAME_LENGTH.rawValue -> UpdateUserError.InvalidLastNameLength()
                    ErrorMessage.INVALID_HEIGHT.rawValue -> UpdateUserError.InvalidHeightValue()
                    ErrorMessage.INVALID_FORMAT_OF_SPORTS_FIELD.rawValue -> UpdateUserError.InvalidSportsFieldFormat()
                    ErrorMessage.INVALID_WEIGHTS_FORMAT.rawValue -> UpdateUserError.InvalidWeightsFormat()
                    ErrorMessage.INVALID_BIRTHDATE_FORMAT.rawValue -> UpdateUserError.InvalidBirthDate()
                    ErrorMessage.NOT_ENOUGH_PERMISSIONS_TO_UPDATE_OTHER_USER.rawValue -> UpdateUserError.NotEnoughPermissionsToUpdateOtherUser()
                    else -> null
                }
                if (error != null) {
                    return callback(Result.failure(error))
                } else {
                    callback(
                        Result.failure(
                            NetworkServiceError.InvalidResponse(
                                statusCode = httpCode,
                                rawResponse = errorBody,
                                jsonResponse = jsonResponse,
                                errorMessage = errorMessageVitruve,
                            ),
                        ),
                    )
                }
            }
        }
    }
    /**
     * Called when no HTTP response was obtained. UnknownHostException and SocketTimeoutException
     * get their own ConnectionFailure kinds, and any other throwable is wrapped as Failure.
     */
    override fun onFailure(call: Call<UserDto>, t: Throwable) {
        when (t) {
            is UnknownHostException -> return callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            is SocketTimeoutException -> return callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
