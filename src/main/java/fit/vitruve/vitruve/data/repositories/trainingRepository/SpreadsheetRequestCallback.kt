/*
 * Takes the result of obtaining a new token string and, on success, registers that token as the
 * FirebaseToken singleton and builds the spreadsheet request for one training day. The request is
 * sent only after the device reports a network and the AvailabilityRepository reports the backend
 * as available. Responses and transport failures are turned into one Result for callback: content
 * on success, or an AuthenticationError, NetworkServiceError or GetSpreadsheetError value
 * otherwise. The built Call is stored in callRef. When the token result is a failure, the error
 * given at construction is reported instead.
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
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * callback, callRef, error and repository steer the flow; every other constructor value goes into
 * the request, either as is or through rawValue.
 */
@Suppress("UNCHECKED_CAST")
class SpreadsheetRequestCallback(
    private val callback: (
        Result<SpreadsheetContent>,
    ) -> Unit,
    private val callRef: Ref.ObjectRef<Call<SpreadsheetContent>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val dayTimestampInMilliseconds: Long,
    private val exerciseUniqueName: String,
    private val languageCode: String,
    private val spreadsheetUnit: SpreadsheetUnit,
    private val onlyConcentric: Boolean,
    private val forcedMainVelocityMetric: MainVelocityMetric?,
): (Result<String>) -> Unit{

    /**
     * Success and failure are tested separately, and a Result is always exactly one of them, so
     * only one branch runs.
     */
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            // getOrThrow cannot throw here because isSuccess was checked just above.
            val newToken = result.getOrThrow()
            try {
                // The token is registered before the request is built, so the registration stands
                // even if the request later fails.
                registerSingleton<FirebaseToken>(FirebaseTokenProvider(newToken))
                // This only builds the call; nothing is sent until enqueue below, and it is never
                // sent if either availability check fails.
                val call = repository.trainingServiceDataSource.getSpreadsheetForTrainingDay(
                    BearerToken(newToken).toString(),
                    dayTimestampInMilliseconds,
                    exerciseUniqueName,
                    languageCode,
                    spreadsheetUnit.rawValue,
                    onlyConcentric,
                    forcedMainVelocityMetric?.rawValue
                )

                // The device check runs first, so no backend availability query is made while
                // offline.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository = getInjected<AvailabilityRepository>()
                    // isAvailable answers through this lambda, and the request is enqueued only
                    // when it passes true.
                    availabilityRepository.isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                            return@isAvailable
                        }

                        call.enqueue(object : Callback<SpreadsheetContent> {
                            override fun onResponse(
                                call: Call<SpreadsheetContent>,
                                response: Response<SpreadsheetContent>,
                            ) {
                                // The code is read from the raw response, so it is there for
                                // successful and error responses alike.
                                val statusCode = response.raw().code
                                // The body is read only for successful responses. A 2xx with a
                                // null body, for example a 204, falls through to the status
                                // mapping below and ends as InvalidResponse with that status.
                                val spreadsheetContent: SpreadsheetContent? =
                                    if (response.isSuccessful) response.body() else null

                                // Requests without an expected body succeed on any 2xx status
                                if ((SpreadsheetContent::class == Unit::class).and(statusCode in 200..299)) {
                                    callback(Result.success(Unit as SpreadsheetContent))
                                    return
                                }

                                // Success needs both non-null content and a 2xx status.
                                if (spreadsheetContent != null && statusCode in 200..299) {
                                    callback(Result.success(spreadsheetContent))
                                    return
                                }

                                // 401 and 408 are mapped by status alone, without reading the
                                // error body.
                                val failure = when (statusCode) {
                                    401 -> AuthenticationError.Unauthorized
                                    408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                                    else -> {
                                        // The error body can only be read once, so it is kept in
                                        // errorBodyString and reused for every failure type below.
                                        var errorBodyString = response.errorBody()?.string()
                                        var jsonObject: JsonElement? = null
                                        var errorMessageString: String? = null

                                        // A body that is not a JSON object, or has no string
                                        // "message", leaves errorMessageString null.
                                        try {
                                            jsonObject = JsonParser.parseString(errorBodyString)
                                            errorMessageString =
                                                jsonObject?.asJsonObject?.get("message")?.asString
                                        } catch (e: Throwable) {
                                            // A parse failure is recorded in Crashlytics and then
                                            // handled like a missing message.
                                            Firebase.crashlytics.recordException(e)
                                            // This reset keeps a partial result, such as valid
                                            // JSON that is not an object, from being passed on.
                                            jsonObject = null
                                            errorMessageString = null
                                        }

                                        // A 5xx status wins over any message; for example, a 503
                                        // whose message starts with the unauthorized text still
                                        // becomes ServerError.
                                        val backendFailureIsServerError = statusCode in 500..599
                                        if (backendFailureIsServerError) {
                                            NetworkServiceError.ServerError(
                                                errorBodyString,
                                                errorMessageString
                                            )
                                        } else if (errorMessageString == null) {
                                            // For a non-5xx error without a message, the parsed
                                            // JSON, if there is any, is still passed along.
                                            NetworkServiceError.InvalidResponse(
                                                statusCode,
                                                errorBodyString,
                                                jsonObject,
                                                null
                                            )
                                        } else {
                                            // This is a case-insensitive prefix match, so any
                                            // message that begins with UNAUTHORIZED's rawValue
                                            // maps to Unauthorized.
                                            val backendFailureIsAuthError =
                                                errorMessageString.uppercase()
                                                    .startsWith(
                                                        ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                                                    )
                                            if (backendFailureIsAuthError) {
                                                AuthenticationError.Unauthorized
                                            } else {
                                                var error: Throwable? = null
                                                // A specific GetSpreadsheetError is chosen only when
                                                // the uppercased message exactly equals one of these
                                                // three rawValues; any other message leaves error
                                                // null.
                                                when (errorMessageString.uppercase()) {
                                                    ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> {
                                                        error =
                                                            GetSpreadsheetError.MissingMandatoryFields
                                                    }

                                                    ErrorMessage.ERROR_INVALID_FORMAT.rawValue -> {
                                                        error = GetSpreadsheetError.InvalidFormat
                                                    }

                                                    ErrorMessage.ERROR_NO_TRAININGS_TO_EXPORT.rawValue -> {
                                                        error =
                                                            GetSpreadsheetError.NoTrainingsToExport
                                                    }
                                                }
                                                // A message that matches nothing falls back to
                                                // InvalidResponse, which keeps the message for the
                                                // caller.
                                                if (error != null) {
                                                    error
                                                } else {
                                                    NetworkServiceError.InvalidResponse(
                                                        statusCode,
                                                        errorBodyString,
                                                        jsonObject,
                                                        errorMessageString
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                                // Every non-success path in onResponse ends at this single
                                // callback.
                                callback(Result.failure(failure))
                            }

                            override fun onFailure(
                                call: Call<SpreadsheetContent>,
                                t: Throwable,
                            ) {
                                // Transport exceptions: host resolution failures and socket
                                // timeouts get their own ConnectionFailure carrying the exception,
                                // and everything else becomes a generic Failure. Unlike the 408
                                // mapping above, the Timeout here keeps the exception.
                                if (t is java.net.UnknownHostException) {
                                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
                                } else if (t is java.net.SocketTimeoutException) {
                                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
                                } else {
                                    val error = NetworkServiceError.Failure(t)
                                    callback(Result.failure(error))
                                }
                            }
                        })
                    }
                }
                // This runs on every path that gets this far, including the offline case, where
                // the call is never sent.
                callRef.element = call
            } catch (e: Throwable) {
                // Exceptions thrown synchronously while registering, building the call or checking
                // availability are reported as Failure and recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        if (result.isFailure) {
            // The error reported comes from the constructor, not from the failed token result.
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
