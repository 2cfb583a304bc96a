/*
 * Resumes a spreadsheet request once an attempt to refresh the auth token has finished. On a
 * successful refresh it registers the new token for injection and builds a fresh spreadsheet call.
 * It then checks device network and backend availability, enqueues the call, and maps the HTTP
 * outcome or transport failure into a Result for the caller's callback. On a failed refresh it
 * logs and hands back the error that triggered the refresh. The rebuilt call is written into the
 * shared Ref so the holder of that Ref sees the replacement.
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

/**
 * Serves as the completion handler of a token refresh. The constructor captures everything needed
 * to rebuild the original spreadsheet request, the original error to replay, and a shared Ref that
 * receives the rebuilt call.
 */
class SpreadsheetAfterTokenRefresh(private val callback: (Result<SpreadsheetContent>) -> Unit,
                                   private val call: Ref.ObjectRef<Call<SpreadsheetContent>>,
                                   private val error: Throwable,
                                   private val repository: DefaultTrainingRepository,
                                   private val token: String,
                                   private val dayTimestampInMilliseconds: Long,
                                   private val exerciseUniqueName: String,
                                   private val languageCode: String,
                                   private val spreadsheetUnit: SpreadsheetUnit,
                                   private val onlyConcentric: Boolean,
                                   private val forcedMainVelocityMetric: MainVelocityMetric?
): (Result<String>) -> Unit {
    override fun invoke(tokenResult: Result<String>) {
        when {
            tokenResult.isSuccess -> {
                // Cannot throw here, because isSuccess was checked just above.
                val newToken = tokenResult.getOrThrow()
                try {
                    // Registers a factory under FirebaseToken so that later injection lookups can
                    // produce a token built from the refreshed string.
                    registerSingleton(FirebaseToken::class, FirebaseTokenFactory(newToken))
                    // The new request carries the refreshed token as the bearer value. Every other
                    // argument is forwarded unchanged, with enum-like values sent as rawValue and
                    // a null forced metric sent as null.
                    val newCall: Call<SpreadsheetContent> = repository.trainingServiceDataSource.getSpreadsheetForTrainingDay(
                        bearerToken = BearerToken(newToken).toString(),
                        dayTimestampInSecondsMilliseconds = dayTimestampInMilliseconds,
                        exerciseUniqueName = exerciseUniqueName,
                        languageCode = languageCode,
                        spreadsheetUnit = spreadsheetUnit.rawValue,
                        onlyConcentric = onlyConcentric,
                        forcedMainVelocityMetric = forcedMainVelocityMetric?.rawValue,
                    )
                    // Without network the call is still built, but it is never enqueued and the
                    // caller receives NetworkUnavailable.
                    val networkIsAvailable = NetworkUtils().isNetworkAvailable()
                    if (networkIsAvailable) {
                        val availabilityRepository = getInjected(AvailabilityRepository::class)
                        // The availability answer arrives in a callback. When it is false, the
                        // caller receives BackendServerUnreachable and newCall is not enqueued.
                        availabilityRepository.isAvailable { hasAvailableBackendServer ->
                            if (!hasAvailableBackendServer) {
                                return@isAvailable callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                            }
                            newCall.enqueue(object : Callback<SpreadsheetContent> {
                                override fun onResponse(
                                    call: Call<SpreadsheetContent?>,
                                    response: Response<SpreadsheetContent?>
                                ) {
                                    // The status code comes from the raw response. The body is
                                    // taken only for successful responses, so error statuses other
                                    // than 401 and 408 always go through the error-body parsing
                                    // below.
                                    val statusCode = response.raw().code
                                    val body = if (response.isSuccessful) response.body() else null
                                    val result: Result<SpreadsheetContent> = when {
                                        SpreadsheetContent::class == Unit::class && statusCode in 200..299 -> {
                                            Result.success(Unit as SpreadsheetContent)
                                        }
                                        // A 2xx response with a null body does not match here and
                                        // falls to the else branch. For example, a 204 with no
                                        // body has no error body to parse, so it ends as
                                        // InvalidResponse(204, null, null, null).
                                        body != null && statusCode in 200..299 -> Result.success(body)
                                        // 401 and 408 are mapped before any error body is read;
                                        // 408 carries no underlying cause.
                                        statusCode == 401 -> Result.failure(AuthenticationError.Unauthorized)
                                        statusCode == 408 -> {
                                            Result.failure(NetworkServiceError.ConnectionError(
                                                ConnectionFailure.Timeout(null)
                                            ))
                                        }
                                        else -> {
                                            // The error body is read once into a string, and all
                                            // later steps reuse that string.
                                            val errorBodyString: String? = response.errorBody()?.string()
                                            var element: JsonElement? = null
                                            var messageString: String? = null
                                            try {
                                                // Any failure here, such as non-JSON text, a JSON
                                                // value that is not an object, or a message that is
                                                // not a primitive, is recorded and leaves both
                                                // element and messageString null. A missing message
                                                // field yields a null message without throwing.
                                                element = JsonParser.parseString(errorBodyString)
                                                messageString = element?.asJsonObject?.get("message")?.asString
                                            } catch (t: Throwable) {
                                                Firebase.crashlytics.recordException(t)
                                                element = null
                                                messageString = null
                                            }
                                            when {
                                                // 5xx is classified before the message is examined.
                                                // For example, a 503 with {"message":"x"} gives
                                                // ServerError(body, "x"), and a 500 with an HTML
                                                // body gives ServerError(body, null).
                                                statusCode in 500..599 -> {
                                                    Result.failure(NetworkServiceError.ServerError(
                                                        errorBodyString,
                                                        messageString
                                                    ))
                                                }
                                                // A non-5xx response without a parsable message, for
                                                // example a 404 with plain text, becomes
                                                // InvalidResponse carrying the status, the raw body
                                                // and the parsed element, which is null if parsing
                                                // failed.
                                                messageString == null -> {
                                                    Result.failure(NetworkServiceError.InvalidResponse(
                                                        statusCode,
                                                        errorBodyString,
                                                        element,
                                                        null
                                                    ))
                                                }
                                                // This is a case-insensitive prefix match, so a
                                                // message beginning with the unauthorized marker
                                                // maps to Unauthorized on any status, such as a 403.
                                                messageString.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                                    Result.failure(AuthenticationError.Unauthorized)
                                                }
                                                else -> {
                                                    // Matches only when the uppercased message equals a
                                                    // rawValue exactly; any other text yields null.
                                                    val specificError = when (messageString.uppercase()) {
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
                                                    if (specificError != null) {
                                                        // Returns from onResponse directly, so the shared
                                                        // callback(result) call below is skipped for these
                                                        // known errors.
                                                        return callback(Result.failure(specificError))
                                                    }
                                                    // An unrecognised message is kept alongside the
                                                    // status, body and element.
                                                    Result.failure(NetworkServiceError.InvalidResponse(
                                                        statusCode,
                                                        errorBodyString,
                                                        element,
                                                        messageString
                                                    ))
                                                }
                                            }
                                        }
                                    }
                                    callback(result)
                                }
                                override fun onFailure(call: Call<SpreadsheetContent>, t: Throwable) {
                                    // DNS failures become CannotResolveHost and socket timeouts
                                    // become Timeout, both keeping the cause. Any other throwable
                                    // is wrapped in Failure.
                                    val exception = when (t) {
                                        is UnknownHostException -> {
                                            NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                                        }
                                        is SocketTimeoutException -> {
                                            NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                                        }
                                        else -> NetworkServiceError.Failure(t)
                                    }
                                    callback(Result.failure(exception))
                                }
                            })
                        }
                    } else {
                        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                    }
                    // This runs right after enqueueing is arranged, or after the offline branch.
                    // As a result the Ref holds newCall even when that call is never enqueued.
                    call.element = newCall
                } catch (t: Throwable) {
                    // Catches exceptions thrown while registration, call construction, network
                    // checking or injection run here. The caller is notified before the exception
                    // is recorded.
                    callback(Result.failure(NetworkServiceError.Failure(t)))
                    Firebase.crashlytics.recordException(t)
                }
            }
        }
        // When the refresh fails, the caller receives the original error from the first request.
        // The refresh failure itself is only logged as a fixed message.
        if (tokenResult.isFailure) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
