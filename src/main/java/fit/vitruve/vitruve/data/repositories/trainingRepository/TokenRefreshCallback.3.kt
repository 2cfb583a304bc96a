/*
 * Finishes a spreadsheet request that had to wait for a token refresh. If the refresh succeeds, it
 * stores the new JWT as the FirebaseToken singleton and builds the spreadsheet call with it. It
 * then checks that the device is online and that the backend is available. Only then is the call
 * enqueued, and its HTTP outcome is turned into success or a typed error through the result
 * callback. If the refresh fails, it logs and passes on the error that caused the refresh. The
 * created call is written into the shared Ref so whoever holds that Ref can reach it.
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
 * Implements the function type (Result<String>) -> Unit, so an instance can be passed straight in
 * as the completion of a token refresh. The `error` parameter is the failure that triggered the
 * refresh. The remaining parameters are the original request arguments, replayed unchanged.
 */
class TokenRefreshCallback(
    private val callback: (Result<SpreadsheetContent>) -> Unit,
    private val call: Ref.ObjectRef<Call<SpreadsheetContent>?>,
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
    /**
     * The success branch and the failure branch are two separate ifs. A Result is either success
     * or failure, so exactly one of them runs per call.
     */
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            try {
                // getOrThrow cannot throw here because isSuccess was just checked. The surrounding
                // try still catches anything thrown while registering the token or building the
                // call.
                val newToken = result.getOrThrow()

                // The new token is registered before the request is built. Later lookups of
                // FirebaseToken through the injection helper then see the refreshed JWT instead of
                // the expired one.
                registerSingleton(FirebaseToken::class) {
                    FirebaseToken(jwt = newToken)
                }

                // Creating a Retrofit Call sends nothing; the request goes out only at enqueue.
                // The enums are sent as their raw values, and a null forcedMainVelocityMetric is
                // passed as null.
                val spreadsheetCall = repository.trainingServiceDataSource
                    .getSpreadsheetForTrainingDay(
                        authorizationToken = BearerToken(uuid = newToken).toString(),
                        dayTimestampInMilliseconds = dayTimestampInMilliseconds,
                        exerciseUniqueName = exerciseUniqueName,
                        languageCode = languageCode,
                        unit = spreadsheetUnit.rawValue,
                        onlyConcentric = onlyConcentric,
                        forcedMainVelocityMetric = forcedMainVelocityMetric?.rawValue,
                    )

                // When the device reports no network, the call is built but never enqueued, and
                // the caller gets NetworkUnavailable.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    // The request is only sent once the backend is known to be reachable
                    val availabilityRepo: AvailabilityRepository = getInjected(AvailabilityRepository::class)
                    // The availability check reports back asynchronously, so everything below runs
                    // later inside this lambda. Returning from the lambda only ends the lambda,
                    // not invoke.
                    availabilityRepo.isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                            return@isAvailable
                        }
                        // Retrofit calls onResponse for any HTTP reply, error codes included, and
                        // onFailure only when no reply arrived at all.
                        spreadsheetCall.enqueue(object : Callback<SpreadsheetContent> {
                            override fun onResponse(call: Call<SpreadsheetContent>, response: Response<SpreadsheetContent>) {
                                val statusCode = response.raw().code
                                // The typed body is used only for 2xx replies; other replies are
                                // read from errorBody further down.
                                val responseBody = if (response.isSuccessful) {
                                    response.body()
                                } else {
                                    null
                                }

                                when {
                                    SpreadsheetContent::class == Unit::class && statusCode in 200..299 -> {
                                        callback(Result.success(Unit as SpreadsheetContent))
                                    }
                                    // A 2xx reply with a null body does not count as success. It
                                    // falls through to the final branch.
                                    responseBody != null && statusCode in 200..299 -> {
                                        callback(Result.success(responseBody))
                                    }
                                    // A 401 maps to Unauthorized whatever the body says.
                                    statusCode == 401 -> {
                                        callback(
                                            Result.failure(
                                                AuthenticationError.Unauthorized,
                                            ),
                                        )
                                    }
                                    // There is no exception to wrap for an HTTP 408, so Timeout
                                    // gets a null cause.
                                    statusCode == 408 -> {
                                        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                                    }
                                    else -> {
                                        // OkHttp lets a response body be read only once, so the
                                        // text is kept in responseBodyString and reused for every
                                        // error built below.
                                        val responseBodyString = response.errorBody()?.string()
                                        var responseJson: JsonElement? = null
                                        // Reads the string field "message" from a JSON object
                                        // body. If the body is not valid JSON, not an object, or
                                        // has a non-string message, the exception is recorded to
                                        // Crashlytics and both the JSON and the message end up
                                        // null.
                                        val responseError: String? = try {
                                            responseJson = JsonParser.parseString(responseBodyString)
                                            val j = responseJson?.asJsonObject
                                            j?.get("message")?.asString
                                        } catch (t: Throwable) {
                                            Firebase.crashlytics.recordException(t)
                                            responseJson = null
                                            null
                                        }

                                        // Any 5xx becomes ServerError carrying the raw body and
                                        // the message, even when the message is null.
                                        if (statusCode in 500..599) {
                                            callback(Result.failure(NetworkServiceError.ServerError(responseBody = responseBodyString, message = responseError)))
                                        } else {
                                            // A non-5xx error with no readable message becomes
                                            // InvalidResponse. The return leaves onResponse.
                                            if (responseError == null) {
                                                callback(
                                                    Result.failure(
                                                        NetworkServiceError.InvalidResponse(
                                                            statusCode,
                                                            responseBodyString,
                                                            responseJson,
                                                            null,
                                                        ),
                                                    ),
                                                )
                                                return
                                            }

                                            var opError: GetSpreadsheetError? = null
                                            // The message is upper-cased and compared by prefix
                                            // with the upper-cased UNAUTHORIZED text. So a 403
                                            // whose message begins with that text, in any letter
                                            // case, still yields AuthenticationError.Unauthorized.
                                            with(responseError.uppercase()) {
                                                when {
                                                    startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                                        callback(Result.failure(AuthenticationError.Unauthorized))
                                                        return
                                                    }
                                                }
                                                // This block tests exact equality between the
                                                // upper-cased message and raw values that are not
                                                // upper-cased here. A raw value therefore matches
                                                // only if it is itself all upper case.
                                                when (this) {
                                                    ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> {
                                                        opError = GetSpreadsheetError.MissingMandatoryFields
                                                    }
                                                    ErrorMessage.ERROR_INVALID_FORMAT.rawValue -> {
                                                        opError = GetSpreadsheetError.InvalidFormat
                                                    }
                                                    ErrorMessage.ERROR_NO_TRAININGS_TO_EXPORT.rawValue -> {
                                                        opError = GetSpreadsheetError.NoTrainingsToExport
                                                    }
                                                }
                                            }
                                            // Copying the captured var into a val lets the null
                                            // check smart-cast it to a non-null
                                            // GetSpreadsheetError.
                                            val nnError = opError
                                            if (nnError != null) {
                                                callback(
                                                    Result.failure(
                                                        nnError,
                                                    ),
                                                )
                                            } else {
                                                // A message that matches none of the known errors is
                                                // kept together with the status code, body and
                                                // parsed JSON, so the caller can still inspect it.
                                                callback(
                                                    Result.failure(
                                                        NetworkServiceError.InvalidResponse(
                                                            statusCode,
                                                            responseBodyString,
                                                            responseJson,
                                                            responseError,
                                                        ),
                                                    ),
                                                )
                                            }
                                        }
                                    }
                                }
                            }

                            // Transport failures are sorted by exception type. Host lookup
                            // failures and socket timeouts become specific ConnectionError causes,
                            // and anything else is wrapped in Failure.
                            override fun onFailure(
                                call: Call<SpreadsheetContent>,
                                t: Throwable,
                            ) = when (t) {
                                is UnknownHostException -> callback(
                                    Result.failure(
                                        NetworkServiceError.ConnectionError(
                                            cause = ConnectionFailure.CannotResolveHost(t),
                                        ),
                                    ),
                                )
                                is SocketTimeoutException -> callback(
                                    Result.failure(
                                        NetworkServiceError.ConnectionError(
                                            cause = ConnectionFailure.Timeout(t),
                                        ),
                                    ),
                                )

                                else -> callback(Result.failure(NetworkServiceError.Failure(t)))
                            }
                        })
                    }
                }
                // This runs as soon as the availability check has been started, before its answer
                // arrives. The Ref therefore holds the call even when it is later skipped because
                // the device is offline or the backend is unreachable.
                call.element = spreadsheetCall
            } catch (e: Throwable) {
                // Any exception thrown while setting up the request reaches the caller as Failure
                // and is also recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // Runs only when the refresh failed. The caller gets the original error that triggered the
        // refresh, not the refresh exception.
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
