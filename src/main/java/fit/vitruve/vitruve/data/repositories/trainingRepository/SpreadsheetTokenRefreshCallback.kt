/*
 * Handles the result of a token refresh by retrying the spreadsheet fetch for one training day
 * with the new token. When the refresh succeeds, it registers a provider for the new token as the
 * FirebaseToken singleton and builds a new request through the repository's training data source.
 * It then checks device connectivity and backend availability, and only then enqueues the request.
 * The Retrofit response or failure is turned into either the SpreadsheetContent body or a typed
 * error, and passed to the stored callback. The new call is written into the shared call
 * reference. When the refresh fails, the original error is reported instead.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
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
import java.util.Locale
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * error is the failure that triggered the refresh and is passed on unchanged if the refresh fails.
 * The other request parameters are reused as they are for the retried call.
 */
class SpreadsheetTokenRefreshCallback(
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
    private val forcedMainVelocityMetric: MainVelocityMetric?,
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                // This happens before any connectivity check, so the new token is registered even
                // when the retry is later rejected for lack of network or backend.
                registerSingleton(FirebaseToken::class, NewFirebaseTokenProvider(newToken))
                // The token is sent in bearer form. The unit and the optional metric are passed as
                // their raw values, and the metric is null when none is forced.
                val newCall = repository.trainingServiceDataSource.getSpreadsheetForTrainingDay(
                    BearerToken(newToken).toString(),
                    dayTimestampInMilliseconds, exerciseUniqueName, languageCode, spreadsheetUnit.rawValue, onlyConcentric, forcedMainVelocityMetric?.rawValue
                )
                val netUtils = NetworkUtils()
                if (netUtils.isNetworkAvailable()) {
                    // The request is enqueued only when the repository reports the backend
                    // available. Otherwise the callback receives BackendServerUnreachable.
                    getInjected(AvailabilityRepository::class).isAvailable {
                        if (it) {
                            newCall.enqueue(object :
                                Callback<SpreadsheetContent?> {

                                override fun onResponse(
                                    call: Call<SpreadsheetContent?>,
                                    response: Response<SpreadsheetContent?>,
                                ) {
                                    val statusCode = response.raw().code
                                    // body stays null for any unsuccessful response, so the next
                                    // check treats that response as a failure whatever its status.
                                    val body = if (response.isSuccessful) response.body() else null

                                    if (SpreadsheetContent::class == Unit::class && statusCode in 200..299) {
                                        callback(Result.success(Unit as SpreadsheetContent))
                                        return
                                    }

                                    // A 2xx response with no body also ends up here. For example,
                                    // a 204 matches neither 401, 408 nor 5xx and yields no
                                    // message, so it becomes InvalidResponse.
                                    if (body == null || statusCode !in 200..299) {
                                        val failure: Throwable = when (statusCode) {
                                            401 -> AuthenticationError.Unauthorized
                                            408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                                            else -> {
                                                // The error body is read once as a string and is
                                                // kept in the error objects even when it is not
                                                // valid JSON.
                                                val errorString = response.errorBody()?.string()
                                                var element: JsonElement?
                                                var message: String?
                                                try {
                                                    element = JsonParser.parseString(errorString)
                                                    // This gives null when the body is a JSON object
                                                    // without a message field. A non-object value, or a
                                                    // message that is not a string, throws and is
                                                    // handled below.
                                                    message = element?.asJsonObject?.get("message")?.asString
                                                } catch (e: Throwable) {
                                                    // Parse failures are recorded but not propagated.
                                                    // Both values fall back to null, which becomes
                                                    // InvalidResponse unless the status is 5xx.
                                                    Firebase.crashlytics.recordException(e)
                                                    element = null
                                                    message = null
                                                }
                                                when {
                                                    // The 5xx check comes before any message check, so a
                                                    // 503 whose message reads as unauthorized is still
                                                    // reported as a ServerError.
                                                    statusCode in 500..599 -> NetworkServiceError.ServerError(errorString, message)
                                                    message == null -> NetworkServiceError.InvalidResponse(statusCode, errorString, element, null)
                                                    // This is a prefix match that ignores case, so a
                                                    // message that begins with the unauthorized marker
                                                    // maps to AuthenticationError.Unauthorized even with
                                                    // extra trailing text.
                                                    message.uppercase(Locale.ROOT).startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)) -> AuthenticationError.Unauthorized
                                                    // Map known backend messages to spreadsheet-specific errors
                                                    else -> when (message.uppercase(Locale.ROOT)) {
                                                        // The message is upper-cased but the raw values are
                                                        // compared as they are, so each entry matches only
                                                        // if its raw value is itself upper-case.
                                                        ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> GetSpreadsheetError.MissingMandatoryFields
                                                        ErrorMessage.ERROR_INVALID_FORMAT.rawValue     -> GetSpreadsheetError.InvalidFormat
                                                        ErrorMessage.ERROR_NO_TRAININGS_TO_EXPORT.rawValue -> GetSpreadsheetError.NoTrainingsToExport
                                                        else                 -> NetworkServiceError.InvalidResponse(statusCode, errorString, element, message)
                                                    }
                                                }
                                            }
                                        }
                                        callback(Result.failure(failure))
                                        return
                                    }

                                    callback(Result.success(body))
                                }

                                override fun onFailure(
                                    call: Call<SpreadsheetContent?>,
                                    throwable: Throwable,
                                ) {
                                    // Host lookup failures and socket timeouts get their own
                                    // connection errors. Any other transport failure is wrapped as
                                    // a generic Failure.
                                    if (throwable is UnknownHostException) {
                                        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(throwable))))
                                        return
                                    }

                                    if (throwable is SocketTimeoutException) {
                                        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(throwable))))
                                        return
                                    }

                                    callback(Result.failure(NetworkServiceError.Failure(throwable)))
                                }
                            }
                            )
                        } else{
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                        }
                    }
                } else {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                }
                // This runs right after the availability check is started, so the reference holds
                // the new call even when that call is never enqueued.
                call.element = newCall
            } catch (e: Throwable) {
                // Any exception while registering, building or checking is reported as Failure and
                // logged to Crashlytics. An exception thrown before the assignment leaves the
                // reference unchanged.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // This check is separate from the success branch and is reached only by a failed refresh.
        // It forwards the error that triggered the refresh, not the refresh failure itself.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
            return

        }
    }
}
