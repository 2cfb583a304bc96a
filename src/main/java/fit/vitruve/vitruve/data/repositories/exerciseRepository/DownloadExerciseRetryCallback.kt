/*
 * Converts an exercise download's response or transport error into a Result for the stored
 * callback, using the same branch order as DownloadExerciseCallback. The error classes receive
 * positional arguments here, so their parameter order decides which value lands where.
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

class DownloadExerciseRetryCallback(private val callback: (result: Result<Unit>) -> Unit) : Callback<Unit> {
  override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
    val rawResponse = response.raw()
    val code = rawResponse.code

    when {
      response.isSuccessful -> callback(Result.success(Unit))
      // The 401 and 408 branches return without touching the error body.
      code == 401 -> callback(Result.failure(AuthenticationError.Unauthorized))
      code == 408 -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
      else -> {
        // For example, a 400 whose body is a JSON object with a string "message" reaches the
        // message checks below. A 400 with a non-JSON body ends as InvalidResponse with a null
        // message.
        val bodyRaw = response.errorBody()?.string()
        var json: JsonElement? = null
        var message: String? = null
        try {
          json = JsonParser.parseString(bodyRaw)
          message = json?.asJsonObject?.get("message")?.asString
        } catch (e: Throwable) {
          // Failures here are only recorded. json and message are reset to null so the branches
          // below still run.
          Firebase.crashlytics.recordException(e)
          json = null
          message = null
        }
        when {
          // Server errors take priority over message matching for every code from 500 to 599.
          code in 500..599 -> callback(
            Result.failure(
              NetworkServiceError.ServerError(
                bodyRaw,
                message
              )
            )
          )
          // For codes outside the 5xx range, a missing message is reported with the parsed JSON,
          // or null, attached.
          message == null -> callback(
            Result.failure(
              NetworkServiceError.InvalidResponse(
                code,
                bodyRaw,
                json,
                null
              )
            )
          )
          // Both sides are upper-cased, so this prefix match ignores letter case.
          message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> callback(Result.failure(AuthenticationError.Unauthorized))

          else -> {
            // This is a whole-message match after upper-casing. An unmatched message is kept in
            // the InvalidResponse.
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
                    code,
                    bodyRaw,
                    json,
                    message
                  )
                )
              )
          }
        }
      }
    }
  }

  /**
   * For transport errors, unresolved hosts and socket timeouts get dedicated ConnectionFailure
   * cases that carry the exception. Any other exception becomes Failure.
   */
  override fun onFailure(call: Call<Unit>, t: Throwable) {
    when(t) {
      is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
      is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
      else -> callback(Result.failure(NetworkServiceError.Failure(t)))
    }
  }
}
