/*
 * Turns the Retrofit outcome of an exercise-creation request into a single Result for the caller's
 * callback. onResponse handles HTTP replies: a 2xx with a body succeeds, 401 and 408 map by status
 * alone, and other failures are sorted by status range and by the "message" field of the JSON
 * error body. onFailure sorts transport errors by exception type. Every branch calls callback once
 * and then returns.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.CreateExerciseError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExerciseCreateCallback(private val callback: (Result<ExerciseDto>) -> Unit) :
  Callback<ExerciseDto> {

  override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
    val code = response.raw().code
    // Null for any non-2xx reply, and also for a 2xx whose body is null, which the check below
    // then treats as an error.
    val returnType: ExerciseDto?
    if (response.isSuccessful) {
      returnType = response.body()
    } else {
      returnType = null
    }

    if (ExerciseDto::class == Unit::class && code in 200..299) {
      callback(Result.success(Unit as ExerciseDto))
      return
    } else if (returnType == null || code !in 200..299) {
      // Unsuccessful response or missing body
      if (code == 401) {
        // 401 is decided before the error body is read, so its contents never change this outcome.
        callback(
          Result.failure(
            AuthenticationError.Unauthorized
          )
        )
        return
      } else if (code == 408) {
        callback(
          Result.failure(
            NetworkServiceError.ConnectionError(
              ConnectionFailure.Timeout(null)
            )
          )
        )
        return
      }
      // A 2xx with no body also reaches this point; for example, a 201 with a null body ends as
      // InvalidResponse(201, null, null, null).
      val errorBody = response.errorBody()?.string()

      var jsonElement: JsonElement? = null
      var errorMessage: String? = null
      // A body that is empty, not JSON, not an object, or whose message is not a string throws
      // here; the throwable is recorded and both values are reset to null, so sorting continues
      // without a message.
      try {
        jsonElement = JsonParser.parseString(errorBody)
        errorMessage = jsonElement?.asJsonObject?.get("message")?.asString
      } catch (throwable: Throwable) {
        Firebase.crashlytics.recordException(throwable)
        jsonElement = null
        errorMessage = null
      }
      // Any 5xx becomes ServerError with the raw body and whatever message was parsed, without
      // matching the message against known codes.
      if (code in 500..599) {
        callback(
          Result.failure(
            NetworkServiceError.ServerError(
              errorBody,
              errorMessage
            )
          )
        )
        return
      } else {
        // For the cases where the return type is invalid
        if (errorMessage == null) {
          // No usable message: for example, a 400 with body {"error":"x"} gives
          // InvalidResponse(400, that body, the parsed object, null).
          callback(
            Result.failure(
              NetworkServiceError.InvalidResponse(
                code,
                errorBody,
                jsonElement,
                null
              )
            )
          )
          return
        } else if (errorMessage.uppercase().startsWith(
            ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
          )
        ) {
          // The prefix test ignores case on both sides, so a message that starts with the
          // UNAUTHORIZED text maps like a 401.
          callback(
            Result.failure(
              AuthenticationError.Unauthorized
            )
          )
          return
        } else {
          // Other expected error messages
          val exception: Throwable? = when (errorMessage.uppercase()) {
            // Only the message is uppercased, so a rawValue matches only if it is itself
            // uppercase, and the match is exact rather than by prefix.
            ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> CreateExerciseError.MissingMandatoryFields
            ErrorMessage.ERROR_MAXIMUM_NUMBER_OF_CUSTOM_EXERCISES_REACHED.rawValue -> CreateExerciseError.LimitReachedExercise()
            ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> CreateExerciseError.MaxCustomTagsForUser
            ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> CreateExerciseError.MaxFavoritesCount
            else -> null
          }
          // Messages not listed above fall through to InvalidResponse, which keeps the message
          // text.
          if (exception != null) {
            callback(Result.failure(exception))
            return
          }
          // Other errors
          callback(
            Result.failure(
              NetworkServiceError.InvalidResponse(
                code,
                errorBody,
                jsonElement,
                errorMessage
              )
            )
          )
          return
        }
      }
    }

    // Reached only for a 2xx with a non-null body, so the success value here is never null.
    callback(Result.success(returnType))
  }

  /**
   * Runs when no HTTP reply arrived; only host lookup and socket timeout failures get their own
   * ConnectionFailure types.
   */
  override fun onFailure(call: Call<ExerciseDto>, throwable: Throwable) {
    when (throwable) {
      is UnknownHostException -> {
        callback(
          Result.failure(
            NetworkServiceError.ConnectionError(
              ConnectionFailure.CannotResolveHost(
                throwable
              )
            )
          )
        )
      }

      is SocketTimeoutException -> {
        callback(
          Result.failure(
            NetworkServiceError.ConnectionError(
              ConnectionFailure.Timeout(
                throwable
              )
            )
          )
        )
      }

      else -> {
        callback(Result.failure(NetworkServiceError.Failure(throwable)))
      }
    }
  }
}
