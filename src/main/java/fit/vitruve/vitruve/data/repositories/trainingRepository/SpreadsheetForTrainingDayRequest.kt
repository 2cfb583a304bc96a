/*
 * Handles the outcome of a token refresh. On success it stores the new token, builds the
 * spreadsheet-for-day request with that token as a bearer token, and sends the request only after
 * both the device network check and the backend availability check pass. The server response, or
 * the transport failure, is turned into a Result of SpreadsheetContent or a typed error and passed
 * to callback. On a failed refresh, callback gets the error given at construction instead. The
 * built Retrofit call is written into the shared call reference so code holding the same Ref can
 * reach it.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.dataSources.services.TrainingServiceDataSource
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.GetSpreadsheetError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.SpreadsheetContent
import fit.vitruve.vitruve.data.models.training.SpreadsheetUnit
import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/// Lambda for when Firebase tokens are received. If it has succeeded, it calls the retrofit
/// request. Otherwise, catching the failure and notifying callback.
class SpreadsheetForTrainingDayRequest(
  private val callback: (Result<SpreadsheetContent>) -> Unit,
  private val call: Ref.ObjectRef<Call<SpreadsheetContent>>,
  private val error: Throwable,
  private val repository: DefaultTrainingRepository,
  private val token: String,
  private val dayTimestampInMilliseconds: Long,
  private val exerciseUniqueName: String,
  private val languageCode: String,
  private val spreadsheetUnit: SpreadsheetUnit,
  private val onlyConcentric: Boolean,
  private val forcedMainVelocityMetric: MainVelocityMetric?) : (Result<String>) -> Unit {
  /**
   * A Result is either success or failure, so exactly one of the two blocks below runs for a given
   * tokenResult.
   */
  override fun invoke(tokenResult: Result<String>) {

    if (tokenResult.isSuccess) {
      tokenResult.getOrThrow().let { newToken ->
        try {
          // Registers a provider of the refreshed token, so later lookups of FirebaseToken get the
          // new value rather than the old one.
          registerSingleton(FirebaseToken::class, NewFirebaseToken(newToken))

          // This only builds the Retrofit call. Nothing is sent until enqueue runs below, so an
          // early return for missing network leaves the call unsent.
          val spreadsheet =
            repository.trainingServiceDataSource.getSpreadsheetForTrainingDay(
              BearerToken(newToken).toString(),
              dayTimestampInMilliseconds,
              exerciseUniqueName,
              languageCode,
              spreadsheetUnit.rawValue,
              onlyConcentric,
              forcedMainVelocityMetric?.rawValue
            )

          // The local network check comes first. When it fails, callback gets NetworkUnavailable
          // and the backend availability check is skipped.
          val isNetworkAvailable = NetworkUtils().isNetworkAvailable()
          if (isNetworkAvailable.not()) {
            this.callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
          } else {
            // The availability check answers asynchronously, so the request is enqueued inside its
            // lambda and only when the backend reports it is reachable.
            getInjected(AvailabilityRepository::class).isAvailable { isBackendServerAvailable ->
              if (isBackendServerAvailable.not()) return@isAvailable this.callback(
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))

              spreadsheet.enqueue(object : Callback<SpreadsheetContent> {
                // Maps the server response to a result for the callback.
                override fun onResponse(call: Call<SpreadsheetContent>,
                                        response: Response<SpreadsheetContent>) {
                  val statusCode = response.raw().code
                  // The body is read only for successful responses. For any other status the
                  // payload is read from errorBody instead.
                  val body = if (response.isSuccessful) response.body() else null
                  // The when yields a Result, and the trailing let hands it to callback, so every
                  // branch must produce a Result.
                  this@SpreadsheetForTrainingDayRequest.let {
                    when {
                      SpreadsheetContent::class == Unit::class && statusCode in 200..299 ->
                        @Suppress("CAST_NEVER_SUCCEEDS")
                        Result.success(Unit as SpreadsheetContent)
                      // A 2xx response with a null body does not match here. It falls through to
                      // the error mapping in the else branch.
                      body != null && (statusCode in 200..299) ->
                        Result.success(body)

                      // A 401 maps to Unauthorized without reading the error body.
                      statusCode == 401 ->
                        Result.failure(AuthenticationError.Unauthorized)

                      statusCode == 408 ->
                        Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))

                      else -> {
                        // The error body can be read only once, so it is kept in a string and
                        // reused for parsing and for the error values.
                        val errorBody = response.errorBody()?.string()
                        var errorBodyJson: JsonElement? = null
                        // Takes the "message" field from a JSON object body. For {"message":"abc"}
                        // this yields "abc". A parse failure, a non-object body or a missing field
                        // is recorded to Crashlytics and leaves both the message and the JSON
                        // null.
                        val errorBodyMessage = try {
                          errorBodyJson = JsonParser.parseString(errorBody)
                          errorBodyJson?.asJsonObject?.get("message")?.asString
                        } catch (t: Throwable) {
                          Firebase.crashlytics.recordException(t)
                          errorBodyJson = null
                          null
                        }
                        // The order sets precedence: any 5xx becomes ServerError even when its
                        // message would match a known code, and a body with no message becomes
                        // InvalidResponse with no message.
                        val networkServiceError: Throwable? = when {
                          statusCode in 500..599 ->
                            NetworkServiceError.ServerError(errorBody, errorBodyMessage)

                          errorBodyMessage == null -> {
                            NetworkServiceError.InvalidResponse(statusCode, errorBody, errorBodyJson, null)
                          }

                          // A prefix match that ignores case, so a message that starts with the
                          // unauthorized text also counts.
                          errorBodyMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                            AuthenticationError.Unauthorized

                          else -> when (errorBodyMessage.uppercase()) {
                            ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> {
                              GetSpreadsheetError.MissingMandatoryFields
                            }

                            ErrorMessage.ERROR_INVALID_FORMAT.rawValue -> {
                              GetSpreadsheetError.InvalidFormat
                            }

                            ErrorMessage.ERROR_NO_TRAININGS_TO_EXPORT.rawValue -> {
                              GetSpreadsheetError.NoTrainingsToExport
                            }

                            else -> null
                          }
                        }
                        // A message that matched no known code still fails, as InvalidResponse
                        // carrying that message.
                        if (networkServiceError != null)
                          Result.failure(networkServiceError)
                        else {
                          Result.failure(NetworkServiceError.InvalidResponse(
                            statusCode, errorBody, errorBodyJson, errorBodyMessage))
                        }
                      }
                    }
                  }.let(callback::invoke)
                }

                // Notifies if request failed.
                override fun onFailure(call: Call<SpreadsheetContent>, t: Throwable) {
                  // Splits transport failures into host lookup failures, timeouts (which keep
                  // their cause, unlike the 408 case), and a generic Failure for everything else.
                  val error = when (t) {
                    is UnknownHostException ->
                      NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))

                    is SocketTimeoutException ->
                      NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))

                    else -> NetworkServiceError.Failure(t)
                  }
                  callback(Result.failure(error))
                }
              })
            }
          }
          // This runs on both network branches, so the reference holds the call even when it was
          // never enqueued.
          call.element = spreadsheet
        } catch (t: Throwable) {
          // Cannot get retrofit spreadsheet.
          callback(Result.failure(NetworkServiceError.Failure(t)))
          Firebase.crashlytics.recordException(t)
        }
      }
    }

    if (tokenResult.exceptionOrNull() != null) {
      // The refresh exception is only logged. The caller sees the error supplied at construction.
      Log.e("retrofit", "Could not refresh token")
      this.callback(Result.failure(this.error))
    }
  }
}
