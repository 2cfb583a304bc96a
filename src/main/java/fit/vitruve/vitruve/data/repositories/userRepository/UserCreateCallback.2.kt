/*
 * Maps the outcome of the create-user HTTP call into a Result for the caller. A 2xx response with
 * a body succeeds. Otherwise the status code and the JSON "message" field of the error body pick
 * an AuthenticationError, a NetworkServiceError or a specific CreateUserError. Transport failures
 * with no HTTP response are sorted by exception type in onFailure.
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
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

internal class UserCreateCallback(
    private val callback: UserCallback
) : Callback<UserDto> {
    override fun onResponse(call: Call<UserDto>, response: Response<UserDto>) {
        val code = response.raw().code
        // body is only read for successful responses, so any non-2xx status reaches the failure
        // branch below.
        val body = if (response.isSuccessful) response.body() else null
        if (UserDto::class == Unit::class && code in 200..299) {
            return callback(Result.success(Unit as UserDto))
        }
        // A 2xx response with no body also lands here. Retrofit gives it no error body, so parsing
        // fails and it ends as InvalidResponse carrying that 2xx code.
        if (body == null || code !in 200..299) {
            return callback(Result.failure(
                when (code) {
                    // 401 and 408 are decided by status alone, without reading the error body.
                    401 -> AuthenticationError.Unauthorized
                    408 -> NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(null)
                    )

                    else -> {
                        val errorBody = response.errorBody()?.string()
                        var jsonObject: JsonElement? = null
                        var message: String? = null
                        // The "message" field of the error body selects the specific error
                        runCatching {
                            jsonObject = JsonParser.parseString(errorBody)
                            // A missing message field leaves message null without throwing; a body
                            // that is not a JSON object throws and is caught below.
                            message = jsonObject?.asJsonObject?.get("message")?.asString
                        }.onFailure {
                            Firebase.crashlytics.recordException(it)
                            // Both are reset because jsonObject may already be set when reading
                            // message fails, so no half-parsed value reaches the error built
                            // below.
                            jsonObject = null
                            message = null
                        }
                        when {
                            // Checked first, so any 5xx becomes ServerError whatever its message,
                            // with the message passed as errorCode.
                            code in 500..599 -> NetworkServiceError.ServerError(
                                errorMessage = errorBody,
                                errorCode = message
                            )

                            message == null -> NetworkServiceError.InvalidResponse(
                                statusCode = code,
                                errorMessage = errorBody,
                                jsonObject = jsonObject,
                                errorCode = null
                            )

                            // Only this case is a case-insensitive prefix match. The branches
                            // below compare the uppercased message to each rawValue exactly, so a
                            // rawValue with lowercase letters can never match there.
                            message!!.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue
                                .uppercase()) -> AuthenticationError.Unauthorized

                            else -> when (message!!.uppercase()) {
                                // Any message not listed here falls to InvalidResponse, which
                                // keeps the raw message as errorCode.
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

                                else -> NetworkServiceError.InvalidResponse(
                                    statusCode = code,
                                    errorMessage = errorBody,
                                    jsonObject = jsonObject,
                                    errorCode = message
                                )
                            }
                        }
                    }
                }
            ))
        }
        // Reached only with a non-null body and a 2xx code.
        callback(Result.success(body))
    }

    /**
     * Called when no HTTP response arrived; unlike the 408 branch, the Timeout here carries the
     * thrown exception.
     */
    override fun onFailure(call: Call<UserDto>, t: Throwable) {
        when (t) {
            is UnknownHostException -> callback(Result.failure(
                NetworkServiceError.ConnectionError(
                    type = ConnectionFailure.CannotResolveHost(t)
                )
            ))

            is SocketTimeoutException -> callback(Result.failure(
                NetworkServiceError.ConnectionError(
                    type = ConnectionFailure.Timeout(t)
                )
            ))

            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
