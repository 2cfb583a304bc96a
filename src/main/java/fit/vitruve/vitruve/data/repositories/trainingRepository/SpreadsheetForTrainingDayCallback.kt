/*
 * Turns the outcome of a Retrofit call for one training day's spreadsheet into a Result for a
 * callback supplied by the caller. onResponse sorts a reply by HTTP status. A 2xx reply with a
 * body becomes success, while 401, 408, 5xx and other error statuses become typed errors, the last
 * group using the "message" field of the JSON error body. onFailure does the same for transport
 * errors, by exception type. Every failure then passes one shared test: Unauthorized errors, and
 * InvalidResponse errors with status 401 or 5xx, go with all request parameters to a
 * SpreadsheetTokenCallback through the injected FirebaseAuthenticationDataSource.refreshToken, and
 * the rest go straight to the callback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError.Unauthorized
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.GetSpreadsheetError.InvalidFormat
import fit.vitruve.vitruve.data.models.errors.GetSpreadsheetError.MissingMandatoryFields
import fit.vitruve.vitruve.data.models.errors.GetSpreadsheetError.NoTrainingsToExport
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError.ConnectionError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError.Failure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError.InvalidResponse
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError.ServerError
import fit.vitruve.vitruve.data.models.training.SpreadsheetContent
import fit.vitruve.vitruve.data.models.training.SpreadsheetUnit
import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds the caller's callback, the shared callRef holder and every input of the request: token,
 * day timestamp in milliseconds, exercise name, language code, unit, onlyConcentric flag and
 * forced metric. Only callback is read here. The others are passed unchanged to
 * SpreadsheetTokenCallback when a failure needs a token refresh. Each reply ends in one of two
 * outcomes: callback is invoked once, or control passes to refreshToken.
 */
class SpreadsheetForTrainingDayCallback(
    private val callback: (Result<SpreadsheetContent>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<SpreadsheetContent>?>,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val dayTimestampInMilliseconds: Long,
    private val exerciseUniqueName: String,
    private val languageCode: String,
    private val spreadsheetUnit: SpreadsheetUnit,
    private val onlyConcentric: Boolean,
    private val forcedMainVelocityMetric: MainVelocityMetric?
) : Callback<SpreadsheetContent> {

    /**
     * Handles any reply that reached the server, error statuses included. Branches are checked in
     * order: Unit type, 2xx with body, 401, 408, then the error body. A status handled earlier
     * never reaches a later branch, so a 401 with a JSON body is never parsed, for example.
     */
    override fun onResponse(
        call: Call<SpreadsheetContent>,
        response: Response<SpreadsheetContent>
    ) {
        // Status of the underlying OkHttp response. Every branch below keys on this number, and
        // the success test repeats the 2xx check that isSuccessful already makes.
        val responseStatusCode = response.raw().code

        // Null for any non-2xx status, and also for a 2xx reply whose converter gave no body, such
        // as a 204. Such a 2xx reply falls through to the error-body handling further down.
        val responseBody = response.takeIf { it.isSuccessful }?.body()

        // Responses typed as Unit carry no body and succeed on any 2xx code
        if (SpreadsheetContent::class == Unit::class && responseStatusCode in 200..299) {
            @Suppress("CAST_NEVER_SUCCEEDS")
            val result = Result.success(Unit as SpreadsheetContent)
            result.onSuccess {
                callback(result)
            }
            val exception = result.exceptionOrNull() ?: return
            val shouldRefreshToken = exception is Unauthorized || (exception is InvalidResponse && exception.httpCode == 401 || exception is InvalidResponse && exception.httpCode in 500..599)
            when {
                shouldRefreshToken -> {
                    getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                        true,
                        SpreadsheetTokenCallback(
                            callback,
                            callRef,
                            exception,
                            repository,
                            token,
                            dayTimestampInMilliseconds,
                            exerciseUniqueName,
                            languageCode,
                            spreadsheetUnit,
                            onlyConcentric,
                            forcedMainVelocityMetric
                        )
                    )
                }
                else -> callback(Result.failure(exception))
            }
            return
        } else {
            // Only a 2xx reply with a decoded body counts as success.
            if (responseBody != null && responseStatusCode in 200..299) {
                // Wrapping a value that is already computed cannot throw, so onSuccess below
                // delivers it to callback.
                val result = runCatching { responseBody }
                result.onSuccess {
                    callback(result)
                }
                // On success exceptionOrNull gives null and the method returns here, so the
                // refresh logic below only ever sees failures.
                val exception = result.exceptionOrNull() ?: return
                // The refresh test shared by every branch is true for Unauthorized, and for
                // InvalidResponse whose httpCode is 401 or in 500–599. For example, an
                // InvalidResponse with httpCode 503 asks for a refresh, while one with 404 goes
                // straight to callback. The expression is copied into each branch, so changing
                // which errors refresh means editing every copy.
                val shouldRefreshToken = exception is Unauthorized || (exception is InvalidResponse && exception.httpCode == 401 || exception is InvalidResponse && exception.httpCode in 500..599)
                when {
                    shouldRefreshToken -> {
                        // Instead of calling callback, hands the failure to refreshToken inside a
                        // SpreadsheetTokenCallback. It is built from the same callback, callRef
                        // and exception plus all request parameters, so the handling after the
                        // refresh has everything the request used.
                        getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                            true,
                            SpreadsheetTokenCallback(
                                callback,
                                callRef,
                                exception,
                                repository,
                                token,
                                dayTimestampInMilliseconds,
                                exerciseUniqueName,
                                languageCode,
                                spreadsheetUnit,
                                onlyConcentric,
                                forcedMainVelocityMetric
                            )
                        )
                    }
                    else -> callback(Result.failure(exception))
                }
                return
            } else {
                // A 401 status is mapped to Unauthorized without reading the error body.
                if (responseStatusCode == 401) {
                    val result = Result.failure<SpreadsheetContent>(Unauthorized)
                    result.onSuccess {
                        callback(result)
                    }
                    val exception = result.exceptionOrNull() ?: return
                    // Unauthorized meets the first clause of the test, so this branch always asks
                    // for a token refresh and never calls callback itself. The outcome is left to
                    // SpreadsheetTokenCallback.
                    val shouldRefreshToken = exception is Unauthorized || (exception is InvalidResponse && exception.httpCode == 401 || exception is InvalidResponse && exception.httpCode in 500..599)
                    when {
                        shouldRefreshToken -> {
                            getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                                true,
                                SpreadsheetTokenCallback(
                                    callback,
                                    callRef,
                                    exception,
                                    repository,
                                    token,
                                    dayTimestampInMilliseconds,
                                    exerciseUniqueName,
                                    languageCode,
                                    spreadsheetUnit,
                                    onlyConcentric,
                                    forcedMainVelocityMetric
                                )
                            )
                        }
                        else -> callback(result)
                    }
                    return
                } else {
                    // A 408 status is reported as a timeout with no cause attached. It has the
                    // same shape onFailure builds for a SocketTimeoutException, but with null in
                    // place of the exception.
                    if (responseStatusCode == 408) {
                        val result =
                            Result.failure<SpreadsheetContent>(
                                ConnectionError(
                                    ConnectionFailure.Timeout(
                                        null
                                    )
                                )
                            )
                        result.onSuccess {
                            callback(result)
                        }
                        val exception = result.exceptionOrNull() ?: return
                        val shouldRefreshToken = exception is Unauthorized || (exception is InvalidResponse && exception.httpCode == 401 || exception is InvalidResponse && exception.httpCode in 500..599)
                        when {
                            shouldRefreshToken -> {
                                getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                                    true,
                                    SpreadsheetTokenCallback(
                                        callback,
                                        callRef,
                                        exception,
                                        repository,
                                        token,
                                        dayTimestampInMilliseconds,
                                        exerciseUniqueName,
                                        languageCode,
                                        spreadsheetUnit,
                                        onlyConcentric,
                                        forcedMainVelocityMetric
                                    )
                                )
                            }
                            else -> callback(result)
                        }
                        return
                    } else {
                        // The error body stream can be read only once. The raw text is kept here
                        // for the error types below. errorBody() is null for a 2xx reply, which
                        // leaves errorBodyString null.
                        val errorBodyString = response.errorBody()?.string()

                        var errorBodyJson: JsonElement?
                        var errorMessage: String?

                        try {
                            // A body that is not JSON or not a JSON object, or a message that is
                            // not a string, throws, and the catch turns that into nulls. A missing
                            // "message" key gives null without throwing.
                            errorBodyJson = JsonParser
                                .parseString(errorBodyString)

                            errorMessage = errorBodyJson
                                ?.asJsonObject
                                ?.get("message")
                                ?.asString
                        } catch (parsingError: Throwable) {
                            // Parse problems are reported to Crashlytics but never end the call.
                            // The status code alone then decides the error.
                            Firebase.crashlytics.recordException(parsingError)
                            errorBodyJson = null
                            errorMessage = null
                        }

                        // 5xx errors keep the raw body and any parsed message, even when parsing
                        // failed and the message is null.
                        if (responseStatusCode in 500..599) {
                            val server500Exception = ServerError(
                                errorBodyString,
                                errorMessage
                            )

                            // This result is a failure, so onSuccess does nothing and
                            // exceptionOrNull yields server500Exception.
                            val result = Result.failure<SpreadsheetContent>(server500Exception)
                            result.onSuccess {
                                callback(result)
                            }
                            val exception = result.exceptionOrNull() ?: return
                            val shouldRefreshToken = exception is Unauthorized || (exception is InvalidResponse && exception.httpCode == 401 || exception is InvalidResponse && exception.httpCode in 500..599)
                            // Whether a 5xx is refreshed depends on ServerError meeting the shared
                            // test. Otherwise callback gets the failure directly.
                            if(shouldRefreshToken){
                                getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                                    true,
                                    SpreadsheetTokenCallback(
                                        callback,
                                        callRef,
                                        exception,
                                        repository,
                                        token,
                                        dayTimestampInMilliseconds,
                                        exerciseUniqueName,
                                        languageCode,
                                        spreadsheetUnit,
                                        onlyConcentric,
                                        forcedMainVelocityMetric
                                    )
                                )
                            } else { callback(result) }
                            return
                        } else {
                            // Reached for statuses other than 401, 408 and 5xx, such as 400, 403,
                            // 404 or a 2xx reply with no body. Without a message the reply becomes
                            // an InvalidResponse carrying the status, raw text and parsed JSON. A
                            // 204 with no body, for example, ends as InvalidResponse(204, null,
                            // null, null).
                            if (errorMessage == null) {
                                val failedWithUnrecognizedErrorResult =
                                    Result.failure<SpreadsheetContent>(
                                        InvalidResponse(
                                            responseStatusCode,
                                            errorBodyString,
                                            errorBodyJson,
                                            null
                                        )
                                    )
                                failedWithUnrecognizedErrorResult.onSuccess {
                                    callback(failedWithUnrecognizedErrorResult)
                                }
                                val exception = failedWithUnrecognizedErrorResult.exceptionOrNull() ?: return
                                // 401 and every 5xx were handled above, so responseStatusCode here
                                // is outside both ranges the test checks for InvalidResponse.
                                val shouldRefreshToken = exception is Unauthorized || (exception is InvalidResponse && exception.httpCode == 401 || exception is InvalidResponse && exception.httpCode in 500..599)
                                if(shouldRefreshToken){
                                    getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                                        true,
                                        SpreadsheetTokenCallback(
                                            callback,
                                            callRef,
                                            exception,
                                            repository,
                                            token,
                                            dayTimestampInMilliseconds,
                                            exerciseUniqueName,
                                            languageCode,
                                            spreadsheetUnit,
                                            onlyConcentric,
                                            forcedMainVelocityMetric
                                        )
                                    )
                                } else { callback(failedWithUnrecognizedErrorResult) }
                                return
                            } else {
                                // Upper-casing both sides makes this a case-insensitive prefix
                                // match. A message that starts with the unauthorized raw value and
                                // continues with more text still counts as Unauthorized.
                                if (errorMessage.uppercase()
                                        .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                                ) {
                                    // Unauthorized always passes the test below, so this path also
                                    // ends in refreshToken rather than callback, just like a plain
                                    // 401 status.
                                    val resultWithUnauthorizedError =
                                        Result.failure<SpreadsheetContent>(Unauthorized)
                                    resultWithUnauthorizedError.onSuccess {
                                        callback(resultWithUnauthorizedError)
                                    }
                                    val exception = resultWithUnauthorizedError.exceptionOrNull() ?: return
                                    val shouldRefreshToken = exception is Unauthorized || (exception is InvalidResponse && exception.httpCode == 401 || exception is InvalidResponse && exception.httpCode in 500..599)
                                    if(shouldRefreshToken){
                                        getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                                            true,
                                            SpreadsheetTokenCallback(
                                                callback,
                                                callRef,
                                                exception,
                                                repository,
                                                token,
                                                dayTimestampInMilliseconds,
                                                exerciseUniqueName,
                                                languageCode,
                                                spreadsheetUnit,
                                                onlyConcentric,
                                                forcedMainVelocityMetric
                                            )
                                        )
                                    } else { callback(resultWithUnauthorizedError) }
                                    return
                                } else {
                                    // These are exact comparisons, and the message is upper-cased
                                    // but the raw values are not. A case matches only if its raw
                                    // value is written in upper case and the message has no extra
                                    // text. Anything else keeps the message inside an
                                    // InvalidResponse.
                                    val failedWithIdentifiedErrorResult =
                                        when (errorMessage.uppercase()) {
                                            ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue ->
                                                Result.failure<SpreadsheetContent>(
                                                    MissingMandatoryFields
                                                )

                                            ErrorMessage.ERROR_INVALID_FORMAT.rawValue ->
                                                Result.failure<SpreadsheetContent>(
                                                    InvalidFormat
                                                )

                                            ErrorMessage.ERROR_NO_TRAININGS_TO_EXPORT.rawValue ->
                                                Result.failure<SpreadsheetContent>(
                                                    NoTrainingsToExport
                                                )

                                            else ->
                                                Result.failure<SpreadsheetContent>(
                                                    InvalidResponse(
                                                        responseStatusCode,
                                                        errorBodyString,
                                                        errorBodyJson,
                                                        errorMessage
                                                    )
                                                )
                                        }
                                    // onSuccess runs only for a success, which none of these
                                    // results is, so control always continues to the refresh test.
                                    failedWithIdentifiedErrorResult.onSuccess {
                                        callback(failedWithIdentifiedErrorResult)
                                    }
                                    val exception = failedWithIdentifiedErrorResult.exceptionOrNull() ?: return
                                    val shouldRefreshToken = exception is Unauthorized || (exception is InvalidResponse && exception.httpCode == 401 || exception is InvalidResponse && exception.httpCode in 500..599)
                                    if(shouldRefreshToken){
                                        getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                                            true,
                                            SpreadsheetTokenCallback(
                                                callback,
                                                callRef,
                                                exception,
                                                repository,
                                                token,
                                                dayTimestampInMilliseconds,
                                                exerciseUniqueName,
                                                languageCode,
                                                spreadsheetUnit,
                                                onlyConcentric,
                                                forcedMainVelocityMetric
                                            )
                                        )
                                    } else { callback(failedWithIdentifiedErrorResult) }
                                    return
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called when no HTTP reply was obtained. The Throwable's type picks the error. The two
     * specific IOException subclasses are checked before the catch-all, since anything reaching
     * else is wrapped as a plain Failure.
     */
    override fun onFailure(call: Call<SpreadsheetContent>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                // A failed host name lookup, as happens with no network, maps to CannotResolveHost
                // with t passed along.
                val connectionFailureUnknownHostFailure = Result.failure<SpreadsheetContent>(
                    ConnectionError(
                        ConnectionFailure.CannotResolveHost(t)
                    )
                )
                connectionFailureUnknownHostFailure.onSuccess {
                    callback(connectionFailureUnknownHostFailure)
                }
                val exception = connectionFailureUnknownHostFailure.exceptionOrNull() ?: return
                val shouldRefreshToken = exception is Unauthorized || (exception is InvalidResponse && exception.httpCode == 401 || exception is InvalidResponse && exception.httpCode in 500..599)
                when {
                    shouldRefreshToken -> {
                        getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                            true,
                            SpreadsheetTokenCallback(
                                callback,
                                callRef,
                                exception,
                                repository,
                                token,
                                dayTimestampInMilliseconds,
                                exerciseUniqueName,
                                languageCode,
                                spreadsheetUnit,
                                onlyConcentric,
                                forcedMainVelocityMetric
                            )
                        )
                    }
                    else -> callback(connectionFailureUnknownHostFailure)
                }
            }
            is SocketTimeoutException -> {
                // Unlike the 408 status branch, this timeout keeps the SocketTimeoutException it
                // came from.
                val connectionFailureTimeoutFailure =
                    Result.failure<SpreadsheetContent>(ConnectionError(ConnectionFailure.Timeout(t)))
                connectionFailureTimeoutFailure.onSuccess {
                    callback(connectionFailureTimeoutFailure)
                }
                val exception = connectionFailureTimeoutFailure.exceptionOrNull() ?: return
                val shouldRefreshToken = exception is Unauthorized || (exception is InvalidResponse && exception.httpCode == 401 || exception is InvalidResponse && exception.httpCode in 500..599)
                when {
                    shouldRefreshToken -> {
                        getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                            true,
                            SpreadsheetTokenCallback(
                                callback,
                                callRef,
                                exception,
                                repository,
                                token,
                                dayTimestampInMilliseconds,
                                exerciseUniqueName,
                                languageCode,
                                spreadsheetUnit,
                                onlyConcentric,
                                forcedMainVelocityMetric
                            )
                        )
                    }
                    else -> callback(connectionFailureTimeoutFailure)
                }
            }
            else -> {
                // Any other throwable is wrapped as Failure. In Retrofit that includes a cancelled
                // call or a body that failed to convert.
                val errorFailure = Result.failure<SpreadsheetContent>(Failure(t))
                errorFailure.onSuccess {
                    callback(errorFailure)
                }
                val exception = errorFailure.exceptionOrNull() ?: return
                // Same refresh test as in onResponse, so a change to which errors trigger a
                // refresh has to be made here too.
                val shouldRefreshToken = exception is Unauthorized || (exception is InvalidResponse && exception.httpCode == 401 || exception is InvalidResponse && exception.httpCode in 500..599)
                when {
                    shouldRefreshToken -> {
                        getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                            true,
                            SpreadsheetTokenCallback(
                                callback,
                                callRef,
                                exception,
                                repository,
                                token,
                                dayTimestampInMilliseconds,
                                exerciseUniqueName,
                                languageCode,
                                spreadsheetUnit,
                                onlyConcentric,
                                forcedMainVelocityMetric
                            )
                        )
                    }
                    else -> callback(errorFailure)
                }
            }
        }
    }
}
