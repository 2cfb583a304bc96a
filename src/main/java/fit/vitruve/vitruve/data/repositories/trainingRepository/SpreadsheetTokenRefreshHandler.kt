/*
 * Continues a spreadsheet request after a token refresh. If the refresh succeeded, it registers
 * the new token for FirebaseToken and rebuilds the spreadsheet call with a bearer header and the
 * stored day, exercise, language, unit, concentric and metric parameters. It checks the device
 * network first and backend availability second, and enqueues the call only if both pass. The
 * reply is mapped to either the spreadsheet content or a typed error from the status code and the
 * error body's "message" field. The new call is stored in the shared call reference, and a failed
 * refresh reports the original error rather than the refresh error.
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

import java.util.Locale

import kotlin.jvm.internal.Ref

class SpreadsheetTokenRefreshHandler(
    private val callback: (Result<SpreadsheetContent>) -> Unit,
    private val callRef: Ref.ObjectRef<retrofit2.Call<SpreadsheetContent>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val dayTimestampInMilliseconds: Long,
    private val exerciseUniqueName: String,
    private val languageCode: String,
    private val spreadsheetUnit: SpreadsheetUnit,
    private val onlyConcentric: Boolean,
    private val forcedMainVelocityMetric: MainVelocityMetric?
) : (Result<String>) -> Unit {

    override fun invoke(res: Result<String>) {
        // Only one of this branch and the one at the end runs, because a Result is either a
        // success or a failure.
        if (res.isSuccess) {
            val newToken = res.getOrThrow()
            try {
                // Later lookups of FirebaseToken through the injection registry resolve to the
                // refreshed value.
                registerSingleton(FirebaseToken::class) { FirebaseToken(newToken) }

                // Building the call does not send it, and it is sent only from the availability
                // callback below.
                val newCall = repository.trainingServiceDataSource.getSpreadsheetForTrainingDay(
                    BearerToken(newToken).toString(),
                    dayTimestampInMilliseconds,
                    exerciseUniqueName,
                    languageCode,
                    spreadsheetUnit.rawValue,
                    onlyConcentric,
                    forcedMainVelocityMetric?.rawValue
                )

                // Without a device network the call is never enqueued and the backend check is
                // skipped, but it is still stored in the call reference.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    // The request goes out only after the backend reports itself reachable, and
                    // otherwise the caller gets a server-unreachable failure.
                    getInjected<AvailabilityRepository>().isAvailable { available ->
                        if (!available) {
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                        } else {
                            newCall.enqueue(object : retrofit2.Callback<SpreadsheetContent> {
                                override fun onResponse(
                                    call: retrofit2.Call<SpreadsheetContent>,
                                    response: retrofit2.Response<SpreadsheetContent>
                                ) {
                                    // The status comes from the raw OkHttp response, so error and
                                    // success paths read the same code.
                                    val code = response.raw().code
                                    // The body is only read for successful responses, so error
                                    // replies always have a null body here.
                                    val body = if (response.isSuccessful) response.body() else null
                                    if (SpreadsheetContent::class == Unit::class && code in 200..299) {
                                        @Suppress("UNCHECKED_CAST")
                                        callback(Result.success(Unit as SpreadsheetContent))
                                        return
                                    }
                                    // A 2xx reply with no body is also sent through the error
                                    // mapping, where it ends up as an invalid response with that
                                    // code.
                                    if (body == null || code !in 200..299) {
                                        val result: Result<SpreadsheetContent> = when (code) {
                                            // 401 and 408 are mapped from the status alone,
                                            // without reading the error body.
                                            401 -> Result.failure(AuthenticationError.Unauthorized)
                                            408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                                            else -> {
                                                // The error body is read as a string here and that
                                                // string is reused for every error built below.
                                                val errorBody = response.errorBody()?.string()
                                                var jsonElement: JsonElement?
                                                var messageCode: String?
                                                try {
                                                    // Anything that is not a JSON object with a string
                                                    // "message" makes this throw, and that exception is
                                                    // recorded while both values fall back to null.
                                                    jsonElement = JsonParser.parseString(errorBody)
                                                    messageCode = jsonElement?.asJsonObject?.get("message")?.asString
                                                } catch (e: Throwable) {
                                                    Firebase.crashlytics.recordException(e)
                                                    jsonElement = null
                                                    messageCode = null
                                                }
                                                when {
                                                    // The 5xx check comes first, so a 503 is always a
                                                    // server error even when it carries a message code.
                                                    code in 500..599 -> Result.failure(NetworkServiceError.ServerError(errorBody, messageCode))
                                                    // A non-5xx error without a readable message keeps
                                                    // the status, raw body and parsed JSON for
                                                    // diagnosis.
                                                    messageCode == null -> Result.failure(NetworkServiceError.InvalidResponse(code, errorBody, jsonElement, null))
                                                    // The match is case-insensitive and only checks the
                                                    // prefix, so any message beginning with the
                                                    // unauthorized value counts as an authentication
                                                    // failure.
                                                    messageCode.uppercase(Locale.ROOT).startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)) ->
                                                        Result.failure(AuthenticationError.Unauthorized)
                                                    else -> {
                                                        // The upper-cased message is compared with the raw
                                                        // values as they are, and an unknown message returns
                                                        // at once with an invalid response that carries the
                                                        // message code.
                                                        val vitruveError: Throwable = when (messageCode.uppercase(Locale.ROOT)) {
                                                            ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> GetSpreadsheetError.MissingMandatoryFields
                                                            ErrorMessage.ERROR_INVALID_FORMAT.rawValue -> GetSpreadsheetError.InvalidFormat
                                                            ErrorMessage.ERROR_NO_TRAININGS_TO_EXPORT.rawValue -> GetSpreadsheetError.NoTrainingsToExport
                                                            else -> null
                                                        } ?: return callback(Result.failure(NetworkServiceError.InvalidResponse(code, errorBody, jsonElement, messageCode)))
                                                        Result.failure(vitruveError)
                                                    }
                                                }
                                            }
                                        }
                                        callback(result)
                                        return
                                    }
                                    // Reached only for a 2xx reply with a non-null body.
                                    callback(Result.success(body))
                                }

                                override fun onFailure(call: retrofit2.Call<SpreadsheetContent>, t: Throwable) {
                                    // Transport failures are classified by exception type, so an
                                    // unresolvable host and a socket timeout each keep their
                                    // cause, and anything else is a generic failure.
                                    val result: Result<SpreadsheetContent> = when (t) {
                                        is java.net.UnknownHostException -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t)))
                                        is java.net.SocketTimeoutException -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
                                        else -> Result.failure(NetworkServiceError.Failure(t))
                                    }
                                    callback(result)
                                }
                            })
                        }
                    }
                }

                // Update callRef with the new call (even if we may not enqueue immediately due to availability check)
                callRef.element = newCall
            } catch (e: Throwable) {
                // Any exception thrown while registering the token, building the call or checking
                // availability becomes a generic failure for the caller and is also recorded to
                // Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // A failed refresh reports the error that started the refresh, and the refresh's own
        // exception is only logged as a fixed message.
        if (res.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
