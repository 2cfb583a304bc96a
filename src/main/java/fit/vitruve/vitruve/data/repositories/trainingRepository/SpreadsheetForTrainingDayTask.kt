/*
 * Continues a token refresh by fetching one training day's spreadsheet. It is invoked with the
 * refresh result. On success it publishes the new token, builds a Retrofit call from it and the
 * day, exercise, language, unit and velocity options, and checks device connectivity and backend
 * availability before enqueueing. The response or transport failure is turned into a Result passed
 * to callback, with distinct errors for authentication, timeouts, unreachable hosts, server errors
 * and known spreadsheet messages. The built call is also written to the call ref, and a failed
 * refresh is reported with the stored error.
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

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Each instance carries the request parameters, the caller's callback and the error to report if
 * the refresh fails. call is a mutable reference supplied at construction, and after a successful
 * refresh it receives the created Retrofit call.
 */
class SpreadsheetForTrainingDayTask constructor(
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
    private val forcedMainVelocityMetric: MainVelocityMetric?
) : (Result<String>) -> Unit {

    /**
     * The suppression covers the Unit-to-SpreadsheetContent cast in the response handling, which
     * applies only if SpreadsheetContent were Unit.
     */
    @Suppress("CAST_NEVER_SUCCEEDS")
    override fun invoke(result: Result<String>) {
        // Success and failure are handled separately, by this block for a token and by the check
        // at the end for an exception, so exactly one of the two runs per invocation.
        if (result.isSuccess) {
            val firebaseToken = result.getOrThrow()
            try {
                // The token is registered with the injection helper, as a FirebaseTokenFactory for
                // this value, before the request is built.
                registerSingleton(
                    FirebaseToken::class,
                    FirebaseTokenFactory(firebaseToken)
                )
                // Creating the Retrofit call sends nothing yet. The token goes in as the
                // BearerToken string and the enums as their raw values, and null is passed when no
                // velocity metric is forced.
                val networkCall = repository.trainingServiceDataSource.getSpreadsheetForTrainingDay(
                    BearerToken(firebaseToken).toString(),
                    dayTimestampInMilliseconds,
                    exerciseUniqueName,
                    languageCode,
                    spreadsheetUnit.rawValue,
                    onlyConcentric,
                    forcedMainVelocityMetric?.rawValue
                )
                // Without a network the request is never enqueued and the caller gets
                // NetworkUnavailable at once.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    // The backend availability check answers through a lambda, and only a true
                    // answer leads to enqueueing.
                    getInjected(AvailabilityRepository::class).isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                            // This returns from the availability lambda only, not from invoke.
                            return@isAvailable
                        }
                        // The enqueued call reports back asynchronously through exactly one of
                        // onResponse or onFailure.
                        networkCall.enqueue(object : Callback<SpreadsheetContent> {
                            override fun onResponse(
                                call: Call<SpreadsheetContent>,
                                response: Response<SpreadsheetContent>
                            ) {
                                // The status code drives the mapping, and the cases are tried in
                                // order. For example, a 200 with a null body misses the success
                                // case, is neither 401 nor 408, and ends as InvalidResponse(200,
                                // null, null, null) after error-body parsing.
                                val code = response.raw().code
                                // Retrofit fills body() only for successful responses, so failures
                                // always give null here.
                                val responseValue: SpreadsheetContent? = if (response.isSuccessful) response.body() else null

                                when {
                                    // A Unit-typed response succeeds on any 2xx status, even without a body
                                    SpreadsheetContent::class == Unit::class && code in 200..299 -> callback(
                                        Result.success(Unit as SpreadsheetContent)
                                    )
                                    responseValue != null && code in 200..299 -> callback(Result.success(responseValue))
                                    // A 401 maps straight to Unauthorized without reading the
                                    // error body.
                                    code == 401 -> callback(Result.failure(AuthenticationError.Unauthorized))
                                    // A 408 becomes a Timeout with no underlying exception, unlike
                                    // the transport timeout in onFailure.
                                    code == 408 -> callback(
                                        Result.failure(
                                            NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                                        )
                                    )
                                    else -> {
                                        // For every other status the error body is read as text,
                                        // and it may be null.
                                        val body = response.errorBody()?.string()
                                        var element: JsonElement? = null
                                        var message: String? = null
                                        try {
                                            // Parsing throws if the body is null or not JSON, if
                                            // it is not an object, or if its message field is
                                            // present but not a string. The exception is then
                                            // recorded, element is cleared and message stays null,
                                            // while a missing message field simply leaves message
                                            // null.
                                            element = JsonParser.parseString(body)
                                            message = element?.asJsonObject?.get("message")?.asString
                                        } catch (e: Throwable) {
                                            Firebase.crashlytics.recordException(e)
                                            element = null
                                        }
                                        when {
                                            // A 5xx is a server error whatever the message says,
                                            // carrying the raw body and any parsed message, either
                                            // of which may be null.
                                            code in 500..599 -> callback(
                                                Result.failure(
                                                    NetworkServiceError.ServerError(body, message)
                                                )
                                            )
                                            // Non-5xx responses without a readable message become
                                            // InvalidResponse with the status, body and parsed
                                            // element.
                                            message == null -> callback(
                                                Result.failure(
                                                    NetworkServiceError.InvalidResponse(
                                                        code,
                                                        body,
                                                        element,
                                                        null
                                                    )
                                                )
                                            )
                                            // The unauthorized check is a case-insensitive prefix
                                            // match, so a message that merely starts with that
                                            // value still counts.
                                            message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> callback(
                                                Result.failure(AuthenticationError.Unauthorized)
                                            )
                                            else -> {
                                                // The other known messages need an exact match
                                                // between the uppercased message and the raw value
                                                // as stored.
                                                val retrainingError = when (message.uppercase()) {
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
                                                // A recognised message ends handling here, and
                                                // return leaves onResponse so the generic
                                                // InvalidResponse below is skipped.
                                                if (retrainingError != null) {
                                                    callback(Result.failure(retrainingError))
                                                    return
                                                }
                                                // Any unrecognised message is passed on inside
                                                // InvalidResponse together with the status, body and
                                                // element.
                                                callback(
                                                    Result.failure(
                                                        NetworkServiceError.InvalidResponse(
                                                            code,
                                                            body,
                                                            element,
                                                            message
                                                        )
                                                    )
                                                )
                                            }
                                        }
                                    }
                                }
                            }

                            override fun onFailure(
                                call: Call<SpreadsheetContent>,
                                t: Throwable
                            ) {
                                // Transport failures are sorted by exception type into an
                                // unresolved host, a socket timeout, or anything else as a generic
                                // Failure.
                                if (t is UnknownHostException) {
                                    callback(
                                        Result.failure(
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.CannotResolveHost(t)
                                            )
                                        )
                                    )
                                } else if (t is SocketTimeoutException) {
                                    callback(
                                        Result.failure(
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.Timeout(
                                                    t
                                                )
                                            )
                                        )
                                    )
                                } else {
                                    callback(Result.failure(NetworkServiceError.Failure(t)))
                                }
                            }
                        })
                    }
                }
                // The call is stored after the connectivity branches are set up, so the reference
                // is filled even when the request is never enqueued.
                call.element = networkCall
            } catch (e: Throwable) {
                // Any exception while registering, building or starting the request is reported as
                // a Failure and also recorded.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // A failed refresh is logged and reported with the error given at construction, not with
        // the refresh exception.
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }

}
