/*
 * Turns the outcome of a delete-user request into a Result<Unit> and passes it to the supplied
 * callback. onResponse sorts replies first by HTTP status: success, 401 and 408 map straight to a
 * result. Any other status is sorted by the JSON "message" field of the error body. onFailure maps
 * transport exceptions to connection errors. DeleteUserNetworkCheck enqueues this callback once
 * the backend is reported reachable.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.MigrationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeleteUserCallback(
  private val callback: (Result<Unit>) -> Unit
) : Callback<Unit>{
  override fun onResponse(
    call: Call<Unit>,
    response: Response<Unit>
  ) {
    val code = response.raw().code
    val result = when {
      // The class comparison is always true, so any status Retrofit treats as successful (200 to
      // 299) ends here with Result.success(Unit), whatever the body.
      Unit::class == Unit::class && response.isSuccessful -> {
        Result.success(Unit as Unit)
      }
      (response.body() != null) && (code in 200..299) -> {
        Result.success(response.body()!!)
      }
      code == 401 -> {
        Result.failure(exception = AuthenticationError.Unauthorized)
      }
      code == 408 -> {
        Result.failure(exception = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
      }
      else -> {
        val errorBody = response.errorBody()?.string()
        var message: String? = null
        var json: JsonElement? = null

        // A body that is not JSON, a JSON array where asJsonObject throws, or a non-string message
        // all land in the catch. It logs to Crashlytics, clears json and leaves message null.
        try {
          json = JsonParser.parseString(errorBody)
          message = json?.asJsonObject?.get("message")?.asString
        } catch (e: Throwable) {
          Firebase.crashlytics.recordException(e)
          json = null
        }

        // Server errors take precedence over the message checks: a 503 with body
        // {"message":"down"} gives ServerError with requestErrorMessage "down".
        if (code in 500..599) Result.failure(exception = NetworkServiceError.ServerError(
          rawMessage = errorBody,
          requestErrorMessage = message
        ))
        else if (message == null) {
          Result.failure(
            exception = NetworkServiceError.InvalidResponse(
              responseCode = code,
              rawMessage = errorBody,
              json = json,
              parsedMessage = null
            )
          )
        } else if (message.uppercase()
            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
        ) {
          // The prefix test ignores case, so even a 403 whose message starts with the UNAUTHORIZED
          // value becomes Unauthorized.
          Result.failure(exception = AuthenticationError.Unauthorized)
        } else {
          var migrationError: MigrationError? = null
          if (message.uppercase() == ErrorMessage.NO_DATA_IN_REALTIME_DB.rawValue)
            migrationError = MigrationError.NoMigrationNeeded

          if (migrationError != null) {
            // This result is delivered directly and the method returns, so the final callback call
            // is skipped and only one result is sent.
            callback(Result.failure(migrationError))
            return
          } else
            Result.failure(
              exception = NetworkServiceError.InvalidResponse(
                responseCode = code,
                rawMessage = errorBody,
                json = json,
                parsedMessage = message
              )
            )
        }
      }
    } as Result<*>
    callback(result as Result<Unit>)
  }

  /**
   * Failures with no HTTP response: host lookup errors and socket timeouts become ConnectionError
   * kinds carrying the exception, and the rest become Failure.
   */
  override fun onFailure(call: Call<Unit>, t: Throwable) {
    when(t){
      is UnknownHostException -> callback(Result.failure(
        exception = NetworkServiceError.ConnectionError(
          kind = ConnectionFailure.CannotResolveHost(cause = t)
        )
      ))
      is SocketTimeoutException -> callback(Result.failure(
        exception = NetworkServiceError.ConnectionError(
          kind = ConnectionFailure.Timeout(cause = t)
        )
      ))
      else -> callback(Result.failure(exception = NetworkServiceError.Failure(cause = t)))
    }
  }
}
