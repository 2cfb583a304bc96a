/*
 * Adapts an asynchronous Retrofit exercise request to a single Result callback. onResponse treats
 * a 2xx with a body as success and turns every other outcome into a typed error, chosen first by
 * status code and then by the JSON error body's message field. onFailure handles transport
 * exceptions that produced no response: host-resolution and timeout failures become connection
 * errors, and anything else becomes a generic failure. Each path invokes the callback once.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExerciseResponseCallback(
  private val callback: (Result<ExerciseDto>) -> Unit
) : Callback<ExerciseDto> {
  override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
    val statusCode = response.raw().code
    // The body is read only for a 2xx, so an error response leaves it null and is forced into the
    // error branch below.
    val responseBody = if (response.isSuccessful) response.body() else null

    val isUnitType = ExerciseDto::class.java == Unit::class.java

    @Suppress("UNCHECKED_CAST")
    val result = if (isUnitType && statusCode in 200..299) {
      Result.success(Unit as ExerciseDto)
    } else if (responseBody == null || statusCode !in 200..299) {
      // A 401 or 408 is decided from the status alone, before the error body is read.
      val error = if (statusCode == 401) {
        AuthenticationError.Unauthorized
      } else if (statusCode == 408) {
        NetworkServiceError.ConnectionError(
          error = ConnectionFailure.Timeout(cause = null)
        )
      } else {
        val errorBodyString = response.errorBody()?.string()

        var errorBodyJson: JsonElement? = null
        var errorMessage: String? = null

        // A body that is not JSON, is not a JSON object or has a non-string message throws here;
        // the exception is recorded to Crashlytics and both values fall back to null, so
        // classification still goes on.
        try {
          errorBodyJson = JsonParser.parseString(errorBodyString)
          errorMessage = errorBodyJson?.asJsonObject?.get("message")?.asString
        } catch (e: Throwable) {
          Firebase.crashlytics.recordException(e)
          errorBodyJson = null
          errorMessage = null
        }

        val isServerError = statusCode in 500..599

        if (isServerError) {
          NetworkServiceError.ServerError(
            errorBodyString = errorBodyString,
            errorMessage = errorMessage
          )
        } else {
          if (errorMessage != null) {
            val unauthorized = ErrorMessage.UNAUTHORIZED

            // This is a case-insensitive prefix match on ErrorMessage.UNAUTHORIZED's raw value, so
            // a 403 whose message starts with it is still reported as Unauthorized.
            val isUnauthorizedError = errorMessage
              .uppercase()
              .startsWith(unauthorized.rawValue.uppercase())

            if (isUnauthorizedError) {
              AuthenticationError.Unauthorized
            } else {
              // This branch reports the error itself and returns instead of yielding a value for
              // error.
              callback(
                Result.failure(
                  NetworkServiceError.InvalidResponse(
                    statusCode = statusCode,
                    rawBody = errorBodyString,
                    parsedBody = errorBodyJson,
                    backMessage = errorMessage
                  )
                )
              )
              return
            }
          } else {
            NetworkServiceError.InvalidResponse(
              statusCode = statusCode,
              rawBody = errorBodyString,
              parsedBody = errorBodyJson,
              backMessage = null
            )
          }
        }
      }

      callback(Result.failure(error))
      return
    } else {
      Result.success(responseBody)
    }

    callback(result)
  }

  override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
    if (t is UnknownHostException) {
      callback(
        Result.failure(
          NetworkServiceError.ConnectionError(
            error = ConnectionFailure.CannotResolveHost(
              cause = t
            )
          )
        )
      )
    } else if (t is SocketTimeoutException) {
      callback(
        Result.failure(
          NetworkServiceError.ConnectionError(
            error = ConnectionFailure.Timeout(
              cause = t
            )
          )
        )
      )
    } else {
      callback(Result.failure(NetworkServiceError.Failure(cause = t)))
    }
  }
}
