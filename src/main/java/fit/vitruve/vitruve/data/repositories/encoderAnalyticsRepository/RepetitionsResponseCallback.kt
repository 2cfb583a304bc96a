/*
 * Turns a Retrofit outcome into a Result for the callback. onResponse handles 2xx bodies, then 401
 * and 408. Any other response has its error body parsed as JSON for a "message" field and becomes
 * a ServerError for 5xx. It becomes Unauthorized when that message starts with the unauthorized
 * text, and InvalidResponse otherwise. onFailure maps unknown hosts and socket timeouts to
 * ConnectionError kinds, and everything else to Failure.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import okhttp3.ResponseBody

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RepetitionsResponseCallback(
  private val callback: (Result<ResponseBody>) -> Unit
): Callback<ResponseBody> {

  override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
    val statusCode = response.raw().code
    val data = if (response.isSuccessful) { response.body() } else { null }

    if (ResponseBody::class == Unit::class && statusCode in 200..299) {
      callback(Result.success(Unit as ResponseBody))
      return
    }

    // Success needs both a 2xx code and a body, so a 2xx with a null body falls through and, as no
    // branch below matches it, ends as InvalidResponse.
    if (data != null && statusCode in 200..299) {
      callback(Result.success(data))
      return
    }

    if (statusCode == 401) {
      callback(Result.failure(AuthenticationError.Unauthorized))
      return
    }

    if (statusCode == 408) {
      callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
      return
    }

    // The error body is read into a string once; that text is kept for both parsing and reporting.
    val errorData = response.errorBody()?.let { responseBody ->
      responseBody.string()
    }

    var errorPayload: JsonElement? = null
    var errorMessage: String? = null
    // Text that is not JSON, or JSON that is not an object, throws here and leaves both values
    // null; a missing "message" key also gives a null message.
    try {
      errorPayload = JsonParser.parseString(errorData)
      errorMessage = errorPayload?.asJsonObject?.get("message")?.asString
    } catch (throwable: Throwable) {
      Firebase.crashlytics.recordException(throwable)
      errorPayload = null
      errorMessage = null
    }

    // A 5xx code is reported as ServerError whatever its message says.
    if (statusCode in 500..599) {
      callback(Result.failure(NetworkServiceError.ServerError(errorData, errorMessage)))
    } else if (errorMessage == null) {
      callback(
        Result.failure(
          NetworkServiceError.InvalidResponse(
            statusCode,
            errorData,
            errorPayload,
            null
          )
        )
      )
    } else {
      // The match is a prefix check that ignores case, so any message starting with the
      // unauthorized text counts.
      if (errorMessage!!.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
        callback(Result.failure(AuthenticationError.Unauthorized))
        return
      }
      callback(
        Result.failure(
          NetworkServiceError.InvalidResponse(
            statusCode,
            errorData,
            errorPayload,
            errorMessage
          )
        )
      )
    }
  }

  override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
    // For example, a failed DNS lookup becomes CannotResolveHost, and a read timeout becomes
    // Timeout carrying the exception.
    if (t is UnknownHostException) {
      callback(
        Result.failure(
          NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
        )
      )
    } else if (t is SocketTimeoutException) {
      callback(
        Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
      )
    } else {
      callback(Result.failure(NetworkServiceError.Failure(t)))
    }
  }
}
