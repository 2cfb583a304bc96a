/*
 * Turns a Retrofit create-training response or transport failure into a single Result delivered to
 * the supplied callback. onResponse classifies by HTTP status first, then parses the error body as
 * JSON and maps its message field to authentication, create-training or generic network errors.
 * Each error branch invokes the callback and returns at once, so only successes reach the shared
 * call at the end. onFailure maps unresolved hosts and socket timeouts to connection errors and
 * wraps anything else.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.CreateTrainingError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.newTraining.CreatedTrainingDto

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class CreateTrainingCallback(
  private val callback: (Result<CreatedTrainingDto>) -> Unit
) : Callback<CreatedTrainingDto> {
  override fun onResponse(
    call: Call<CreatedTrainingDto>,
    response: Response<CreatedTrainingDto>
  ) {
    // The status comes from the raw OkHttp response; the body is read only for successful
    // responses, so error responses always reach the later branches with a null body.
    val statusCode = response.raw().code
    val body = if (response.isSuccessful) response.body() else null

    val result: Result<CreatedTrainingDto> =
      when {
        // Responses without a body are reported as success when the expected type is Unit
        CreatedTrainingDto::class == Unit::class && statusCode in 200..<300 ->
          Result.success(
            Unit as CreatedTrainingDto
          )

        // A 2xx with no body, such as 204, does not match here; it falls to the else branch and
        // ends as InvalidResponse(204, null, null, null), since no message can be read.
        body != null && statusCode in 200..<300 -> Result.success(body)
        // 401 is reported as Unauthorized without reading the error body; the return skips the
        // final callback call, so the callback runs once.
        statusCode == HttpURLConnection.HTTP_UNAUTHORIZED -> {
          callback(Result.failure(AuthenticationError.Unauthorized))
          return
        }

        // A 408 carries no exception, hence Timeout(null), unlike the socket timeout in onFailure.
        statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT -> {
          callback(
            Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
          )
          return
        }

        else -> {
          // string() consumes the error body, so it is read once and the same text is reused for
          // parsing and for the error values.
          val errorBody = response.errorBody()?.string()

          var errorData: JsonElement? = null
          var errorMessage: String? = null
          // A body that is null, not JSON, or not a JSON object throws here; the failure goes to
          // Crashlytics and errorData is reset to null, while errorMessage stays null because its
          // assignment never completes.
          try {
            errorData = JsonParser.parseString(errorBody)
            errorMessage =
              errorData?.asJsonObject?.get("message")?.asString
          } catch (e: Throwable) {
            Firebase.crashlytics.recordException(e)
            errorData = null
          }

          when {
            // Any 5xx becomes ServerError before the message check, so server errors are reported
            // even when no message could be read.
            statusCode in 500..599 -> {
              callback(
                Result.failure(
                  NetworkServiceError.ServerError(
                    errorBody,
                    errorMessage
                  )
                )
              )
              return
            }

            errorMessage == null -> {
              callback(
                Result.failure(
                  NetworkServiceError.InvalidResponse(
                    statusCode,
                    errorBody,
                    errorData,
                    null
                  )
                )
              )
              return
            }

            else -> {
              // Locale.ROOT keeps the uppercasing independent of the device locale; the prefix
              // test uppercases both sides, while the exact matches below compare the uppercased
              // message with each rawValue as stored.
              val normalizedErrorMessage = errorMessage.uppercase(Locale.ROOT)

              if (
                normalizedErrorMessage.startsWith(
                  ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)
                )
              ) {
                callback(Result.failure(AuthenticationError.Unauthorized))
                return
              }

              val createTrainingError: CreateTrainingError? =
                if (
                  normalizedErrorMessage ==
                    ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue
                ) {
                  CreateTrainingError.MissingMandatoryFields
                } else if (
                  normalizedErrorMessage ==
                    ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue
                ) {
                  CreateTrainingError.NotEnoughPermissions
                } else if (
                  normalizedErrorMessage ==
                    ErrorMessage.EXERCISE_NOT_FOUND.rawValue
                ) {
                  CreateTrainingError.ExerciseNotFound
                } else if (
                  normalizedErrorMessage ==
                    ErrorMessage.PARENT_EXERCISE_DELETED.rawValue
                ) {
                  CreateTrainingError.ParentExerciseDeleted
                } else if (
                  normalizedErrorMessage ==
                    ErrorMessage.PARENT_EXERCISE_NOT_FOUND.rawValue
                ) {
                  CreateTrainingError.ParentExerciseNotFound
                } else if (
                  normalizedErrorMessage ==
                    ErrorMessage.NO_VALID_SUBSCRIPTION_DATE_FOUND.rawValue
                ) {
                  CreateTrainingError.NoValidSubscriptionDateFound
                } else if (
                  normalizedErrorMessage ==
                    ErrorMessage.PARENT_EXERCISE_ORGANIZATION_EXPIRED.rawValue
                ) {
                  CreateTrainingError
                    .ParentExerciseOrganizationSubscriptionExpired
                } else if (
                  normalizedErrorMessage.contains(
                    ErrorMessage.ERROR_INVALID_FIELD_FORMAT.rawValue
                  )
                ) {
                  // Field-format errors match by substring and keep the whole uppercased message
                  // inside the error.
                  CreateTrainingError.InvalidFieldFormat(
                    normalizedErrorMessage
                  )
                } else {
                  null
                }

              // A message matching none of the known errors falls through to InvalidResponse,
              // which keeps the original-case message alongside the status, body and parsed JSON.
              if (createTrainingError != null) {
                callback(Result.failure(createTrainingError))
                return
              }

              callback(
                Result.failure(
                  NetworkServiceError.InvalidResponse(
                    statusCode,
                    errorBody,
                    errorData,
                    errorMessage
                  )
                )
              )
              return
            }
          }
        }
      }

    // Reached only from the success branches; every failure branch has already called back and
    // returned.
    callback(result)
  }

  /**
   * Runs when Retrofit received no HTTP response; the original throwable is kept inside each
   * error.
   */
  override fun onFailure(call: Call<CreatedTrainingDto>, t: Throwable) {
    when (t) {
      is UnknownHostException -> {
        callback(
          Result.failure(
            NetworkServiceError.ConnectionError(
              ConnectionFailure.CannotResolveHost(t)
            )
          )
        )
      }

      is SocketTimeoutException -> {
        callback(
          Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
        )
      }

      else -> {
        callback(Result.failure(NetworkServiceError.Failure(t)))
      }
    }
  }
}
