/*
 * Turns the Retrofit outcome of a retried user update into one Result for the callback. onResponse
 * maps a 2xx response with a body to success. Otherwise it picks an error from the status code
 * and, where needed, from the JSON "message" field of the error body. onFailure maps transport
 * exceptions that arrive without any response.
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
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class UpdateUserRetryCallback(
  private val callback: (Result<UserDto>) -> Unit,
) : Callback<UserDto> {
  override fun onResponse(call: Call<UserDto>, response: Response<UserDto>) {
    val code = response.raw().code
    // The body is only read for successful statuses, so an error status never yields a UserDto.
    val userDto = if (response.isSuccessful) response.body() else null
    callback(
      when {
        // Responses without a body count as success when the expected type is Unit
        Unit::class == UserDto::class && code in 200 until 300 ->
          @Suppress("UNCHECKED_CAST")
          Result.success(Unit as UserDto)
        userDto != null && code in 200 until 300 -> Result.success(userDto)
        else -> Result.failure(
          when (code) {
            // 401 and 408 are mapped from the status alone, and the error body is not read.
            HttpURLConnection.HTTP_UNAUTHORIZED -> AuthenticationError.Unauthorized
            HttpURLConnection.HTTP_CLIENT_TIMEOUT -> NetworkServiceError.ConnectionError(
              ConnectionFailure.Timeout(null),
            )
            else -> {
              // The raw error text is kept for the resulting error even when it is not JSON.
              val responseBody = response.errorBody()?.string()
              var jsonResponseBody: JsonElement? = null
              var errorMessage: String? = null
              try {
                // Parsing or the object cast can throw. For example, a body of [1] parses to an
                // array and asJsonObject throws, so both values are reset and a 400 ends as
                // InvalidResponse(400, "[1]", null, null).
                jsonResponseBody = JsonParser.parseString(responseBody)
                errorMessage = jsonResponseBody
                  ?.asJsonObject
                  ?.get("message")
                  ?.asString
              } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)
                jsonResponseBody = null
                errorMessage = null
              }

              // A 5xx wins over any message, so a server error with a JSON message still becomes
              // ServerError.
              if (code in 500 until 600) {
                NetworkServiceError.ServerError(
                  responseBody,
                  errorMessage,
                )
              } else if (errorMessage == null) {
                // With no readable message, the code, the raw body and any parsed JSON go back as
                // an invalid response.
                NetworkServiceError.InvalidResponse(code, responseBody, jsonResponseBody, null)
              } else if (
                errorMessage
                  .uppercase()
                  .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
              ) {
                // The prefix is compared ignoring case on both sides, so a longer message that
                // starts with the unauthorized text still counts.
                AuthenticationError.Unauthorized
              } else {
                // The uppercased message must equal one of the known update errors. Anything else
                // falls through to InvalidResponse carrying the message.
                val updateUserError = when (errorMessage.uppercase()) {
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
                if (updateUserError != null) {
                  // Returns here so the outer callback call is skipped and the callback fires only
                  // once.
                  return callback(Result.failure(updateUserError))
                }
                NetworkServiceError.InvalidResponse(code, responseBody, jsonResponseBody, errorMessage)
              }
            }
          },
        )
      },
    )
  }

  /**
   * DNS failures and socket timeouts keep the exception as the cause of a ConnectionError. Any
   * other throwable is wrapped as Failure.
   */
  override fun onFailure(call: Call<UserDto>, t: Throwable) {
    return when (t) {
      is UnknownHostException ->
        callback(
          Result.failure(
            NetworkServiceError.ConnectionError(
              ConnectionFailure.CannotResolveHost(t),
            ),
          ),
        )
      is SocketTimeoutException ->
        callback(
          Result.failure(
            NetworkServiceError.ConnectionError(
              ConnectionFailure.Timeout(t),
            ),
          ),
        )
      else -> callback(Result.failure(NetworkServiceError.Failure(t)))
    }
  }
}
