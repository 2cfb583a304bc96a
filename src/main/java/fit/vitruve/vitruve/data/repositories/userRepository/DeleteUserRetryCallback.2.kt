/*
 * Maps the reply to a delete-user retry into a Result<Unit> for the given callback, using the same
 * status-then-message rules as DeleteUserCallback. DeleteUserRetryNetworkCheck enqueues it. A
 * reply is judged by its status code, and for unhandled error codes by the "message" text in its
 * error body; network exceptions are handled in onFailure.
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

class DeleteUserRetryCallback(
  private val callback: (Result<Unit>) -> Unit
) : Callback<Unit> {
  override fun onResponse(
    call: Call<Unit>,
    response: Response<Unit>
  ) {
    // Every branch tests this one number taken from the underlying OkHttp response.
    val code = response.raw().code
    val result = when {
      Unit::class == Unit::class && response.isSuccessful -> {
        Result.success(Unit as Unit)
      }
      (response.body() != null) && (code in 200..299) -> {
        Result.success(response.body()!!)
      }
      code == 401 -> {
        // A 401 is reported as Unauthorized before the error body is ever read.
        Result.failure(exception = AuthenticationError.Unauthorized)
      }
      // A 408 becomes a Timeout with a null cause, the same kind onFailure builds from
      // SocketTimeoutException.
      code == 408 -> {
        Result.failure(exception = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
      }
      else -> {
        // The error body can be read only once; the text, possibly null, is kept as rawMessage for
        // every error built below.
        val errorBody = response.errorBody()?.string()
        var message: String? = null
        var json: JsonElement? = null

        try {
          json = JsonParser.parseString(errorBody)
          message = json?.asJsonObject?.get("message")?.asString
        } catch (e: Throwable) {
          Firebase.crashlytics.recordException(e)
          json = null
        }

        if (code in 500..599) Result.failure(exception = NetworkServiceError.ServerError(
          rawMessage = errorBody,
          requestErrorMessage = message
        ))
        else if (message == null) {
          // Used for codes below 500 that lack a usable message, for example a 400 with an empty
          // or non-JSON body; the raw text and any parsed JSON are kept.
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
          Result.failure(exception = AuthenticationError.Unauthorized)
        } else {
          var migrationError: MigrationError? = null
          // Only the message is uppercased; rawValue is compared exactly as it stands.
          if (message.uppercase() == ErrorMessage.NO_DATA_IN_REALTIME_DB.rawValue)
            migrationError = MigrationError.NoMigrationNeeded

          if (migrationError != null) {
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
    // The branches yield Results of different static types, so the value is widened to Result<*>
    // and cast back before delivery.
    callback(result as Result<Unit>)
  }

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
