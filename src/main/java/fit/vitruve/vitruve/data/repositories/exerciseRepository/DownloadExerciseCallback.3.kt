/*
 * Maps a Retrofit response or transport failure for an exercise download to one Result, passed to
 * the stored callback. Codes 401 and 408 are decided from the status alone. Other failures have
 * their error body parsed for a "message" string, which selects a server, authentication,
 * exercise-specific or generic invalid-response error.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DownloadExerciseCallback(private val callback: (result: Result<Unit>) -> Unit) : Callback<Unit> {
  override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
    val rawResponse = response.raw()
    val code = rawResponse.code

    when {
      response.isSuccessful -> callback(Result.success(Unit))
      code == 401 -> callback(Result.failure(AuthenticationError.Unauthorized))
      code == 408 -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
      else -> {
        // The error body is read once here. It is kept raw for the error objects and is also
        // parsed below.
        val bodyRaw = response.errorBody()?.string()
        var json: JsonElement? = null
        var message: String? = null
        try {
          json = JsonParser.parseString(bodyRaw)
          message = json?.asJsonObject?.get("message")?.asString
        } catch (e: Throwable) {
          // Any parse problem, such as a non-JSON body or a message that is not a string, is
          // recorded and leaves both values null. Codes outside 500..599 then take the message ==
          // null branch.
          Firebase.crashlytics.recordException(e)
          json = null
          message = null
        }
        when {
          // This is checked before the message, so any 5xx becomes a ServerError even when its
          // message would match a known error.
          code in 500..599 -> callback(
            Result.failure(
              NetworkServiceError.ServerError(
                body = bodyRaw,
                message = message
              )
            )
          )
          message == null -> callback(
            Result.failure(
              NetworkServiceError.InvalidResponse(
                code = code,
                body = bodyRaw,
                rawJsonBody = json,
                message = null
              )
            )
          )
          // This is a case-insensitive prefix match: a message that begins with the UNAUTHORIZED
          // value, in any letter case, is reported as Unauthorized whatever the status code.
          message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> callback(Result.failure(AuthenticationError.Unauthorized))

          else -> {
            // The upper-cased message is compared exactly with each raw value. A message with no
            // match falls through to InvalidResponse, which carries the message.
            val knownError = when (message.uppercase()) {
              ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> FetchExercisesError.NotEnoughPermissions()
              ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> FetchExercisesError.UserMustBeAthlete()
              ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> FetchExercisesError.ErrorCreatingExercise()
              else -> null
            }
            if (knownError != null)
              callback(Result.failure(knownError))
            else
              callback(
                Result.failure(
                  NetworkServiceError.InvalidResponse(
                    code = code,
                    body = bodyRaw,
                    rawJsonBody = json,
                    message = message
                  )
                )
              )
          }
        }
      }
    }
  }

  /**
   * This runs when no HTTP response arrived. Each branch wraps the exception itself.
   */
  override fun onFailure(call: Call<Unit>, t: Throwable) {
    when(t) {
      is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
      is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
      else -> callback(Result.failure(NetworkServiceError.Failure(t)))
    }
  }

}
