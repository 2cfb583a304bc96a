/*
 * Takes the result of a token refresh and, on success, sends a spreadsheet request for one
 * training day using the new token. The steps run in a fixed order: register the token, build the
 * request, check the device network, then check backend availability, and only then enqueue the
 * request. The Retrofit callbacks turn the HTTP status, the error body's JSON "message" or a
 * thrown exception into a Result for the caller's callback. The new Call is written into the
 * shared call reference. If the refresh failed, the caller gets the network error passed in at
 * construction instead.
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

import kotlin.Result
import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The request parameters are passed through unchanged to getSpreadsheetForTrainingDay, apart from
 * spreadsheetUnit and forcedMainVelocityMetric, which are sent as their rawValue (null when no
 * metric is forced). The call field is a mutable holder the caller shares, so it can reach the
 * Call created here.
 */
internal class SpreadsheetTokenRefreshHandler(
    private val callback: (Result<SpreadsheetContent>) -> Unit,
    private val call: Ref.ObjectRef<Call<SpreadsheetContent>>,
    private val networkError: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val dayTimestampInMilliseconds: Long,
    private val exerciseUniqueName: String,
    private val languageCode: String,
    private val spreadsheetUnit: SpreadsheetUnit,
    private val onlyConcentric: Boolean,
    private val forcedMainVelocityMetric: MainVelocityMetric?,
) : (Result<String>) -> Unit {
    /**
     * Each path ends in exactly one callback invocation, because a Result is either a success or
     * carries an exception.
     */
    override fun invoke(result: Result<String>) {

        if (result.isSuccess) {
            // Register FirebaseToken
            val firebaseToken: String = result.getOrThrow()
            try {
                // A supplier of the new token string is passed to registerSingleton under
                // FirebaseToken::class. This happens before the request is built, so it happens
                // even when the request later fails.
                registerSingleton(FirebaseToken::class, NewFirebaseTokenSupplier(firebaseToken))
                // The request is built before either availability check. This means any exception
                // thrown while building it is caught by the surrounding try.
                val spreadsheetCall = repository.trainingServiceDataSource.getSpreadsheetForTrainingDay(
                    BearerToken(firebaseToken).toString(),
                    dayTimestampInMilliseconds,
                    exerciseUniqueName,
                    languageCode,
                    spreadsheetUnit.rawValue,
                    onlyConcentric,
                    forcedMainVelocityMetric?.rawValue
                )

                // Check network availability
                if (!NetworkUtils().isNetworkAvailable()) {
                    // When the device is offline, the request is built but never enqueued. It is
                    // still stored in call.element below.
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    // Check backend availability
                    getInjected(AvailabilityRepository::class).isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                            return@isAvailable
                        }

                        // Execute the spreadsheet request
                        spreadsheetCall.enqueue(object : Callback<SpreadsheetContent> {
                            override fun onResponse(call: Call<SpreadsheetContent>, response: Response<SpreadsheetContent>) {
                                // The status comes from the raw OkHttp response. The body is read
                                // only for 2xx responses, because Retrofit keeps the bodies of
                                // other responses in errorBody.
                                val statusCode = response.raw().code
                                val body = if (response.isSuccessful) response.body() else null


                                // Response type carries no body
                                if (SpreadsheetContent::class == Unit::class && statusCode in 200..299) {
                                    @Suppress("UNCHECKED_CAST")
                                    callback(Result.success(Unit as SpreadsheetContent))
                                    return
                                }

                                // Spreadsheet operation has succeeded
                                if (body != null && statusCode in 200..299) {
                                    callback(Result.success(body))
                                    return
                                }

                                // A 401 or a 408 is classified before the error body is read, so
                                // the body is never parsed for them.
                                if (statusCode == 401) {
                                    callback(Result.failure(AuthenticationError.Unauthorized))
                                    return
                                }

                                if (statusCode == 408) {
                                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                                    return
                                }

                                val content = response.errorBody()?.string()
                                var json: JsonElement? = null
                                var message: String? = null
                                // If parsing throws, for example on an HTML error page or on a
                                // JSON array where asJsonObject fails, the exception goes to
                                // Crashlytics and both json and message become null.
                                try {
                                    json = JsonParser.parseString(content)
                                    message = json?.asJsonObject?.get("message")?.asString
                                } catch (e: Throwable) {
                                    Firebase.crashlytics.recordException(e)
                                    json = null
                                    message = null
                                }

                                // Server errors are reported even when no message could be read.
                                // For example, a 503 with an HTML body gives ServerError(content,
                                // null).
                                if (statusCode in 500..599) {
                                    callback(Result.failure(NetworkServiceError.ServerError(content, message)))
                                    return
                                }

                                // Example: a 400 whose body is not a JSON object with a string
                                // "message" gives InvalidResponse(400, content, json or null,
                                // null).
                                if (message == null) {
                                    callback(Result.failure(NetworkServiceError.InvalidResponse(statusCode, content, json, null)))
                                    return
                                }


                                // This is a case-insensitive prefix test, so a longer message that
                                // starts with the UNAUTHORIZED raw value still counts as
                                // unauthorized.
                                if (message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                    callback(Result.failure(AuthenticationError.Unauthorized))
                                    return
                                }

                                // Here the uppercased message must equal a raw value exactly, with
                                // no prefix matching. Any message that matches none of them falls
                                // through as null.
                                val error: GetSpreadsheetError? = when (message.uppercase()) {
                                    ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> {
                                        GetSpreadsheetError.MissingMandatoryFields
                                    }

                                    ErrorMessage.ERROR_INVALID_FORMAT.rawValue -> {
                                        GetSpreadsheetError.InvalidFormat
                                    }

                                    ErrorMessage.ERROR_NO_TRAININGS_TO_EXPORT.rawValue -> {
                                        GetSpreadsheetError.NoTrainingsToExport
                                    }

                                    else -> {
                                        null
                                    }
                                }

                                if (error != null) {
                                    callback(Result.failure(error))
                                    return
                                }

                                // This is the final fallback: a readable message that no rule
                                // recognised. It keeps the status code, raw body, parsed JSON and
                                // message for the caller.
                                callback(Result.failure(NetworkServiceError.InvalidResponse(statusCode, content, json, message)))
                            }

                            override fun onFailure(call: Call<SpreadsheetContent>, t: Throwable) {
                                // Transport exceptions are sorted into DNS failure, timeout, or a
                                // generic Failure that wraps the original throwable.
                                val error: NetworkServiceError = when (t) {
                                    is UnknownHostException -> NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                                    is SocketTimeoutException -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                                    else -> NetworkServiceError.Failure(t)
                                }
                                callback(Result.failure(error))
                            }
                        })
                    }
                }
                // This assignment runs after the enqueue has been scheduled, or skipped when
                // offline, not after a response arrives.
                call.element = spreadsheetCall
            } catch (e: Throwable) {
                // This catches exceptions from registration, request building, the network check
                // or the availability call. They are reported to the caller as Failure and then
                // recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // When the refresh fails, the refresh exception is only logged. The caller receives the
        // networkError supplied at construction instead.
        val error = result.exceptionOrNull()
        if (error != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(networkError))
        }
    }
}
