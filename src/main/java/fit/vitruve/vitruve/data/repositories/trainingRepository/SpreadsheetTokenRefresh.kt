/*
 * Retries a spreadsheet fetch for one training day once a token refresh finishes, acting as the
 * handler that receives the refresh result. On success it registers the new token, builds the
 * spreadsheet request with it, checks device connectivity and then backend availability, and only
 * then enqueues the request. The HTTP outcome or transport failure is mapped onto the app's
 * connection, authentication and spreadsheet error types before reaching the outer callback. The
 * Ref holder shared with the caller is pointed at the newly built call. A failed refresh forwards
 * the original error instead of the refresh's own failure.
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
 * Holds everything needed to replay the original spreadsheet request, and the request parameters
 * are passed through unchanged. `call` is the caller's mutable holder for the request, and `error`
 * is the failure reported back if the refresh itself fails.
 */
class SpreadsheetTokenRefresh(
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

    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            // Register the refreshed token
            val newToken = result.getOrThrow()
            // Any throwable from building the request, the connectivity check or the availability
            // lookup is caught below and reported as NetworkServiceError.Failure.
            try {
                // The token is registered before the request is built, so anything resolving
                // FirebaseToken through the injection helpers afterwards sees the refreshed value.
                FirebaseToken::class.registerSingleton { FirebaseToken(newToken) }

                // The call object is created before the connectivity checks, so the Ref holder
                // receives it even on paths where it is never enqueued.
                val spreadsheetCall = repository.trainingServiceDataSource
                    .getSpreadsheetForTrainingDay(
                        bearerToken = BearerToken(newToken).toString(),
                        dayTimestampInSecondsMilliseconds = dayTimestampInMilliseconds,
                        exerciseUniqueName = exerciseUniqueName,
                        languageCode = languageCode,
                        spreadsheetUnit = spreadsheetUnit.rawValue,
                        onlyConcentric = onlyConcentric,
                        forcedMainVelocityMetric = forcedMainVelocityMetric?.rawValue
                    )
                // With no device connectivity, this fails fast with NetworkUnavailable and never
                // asks the backend.
                if (!NetworkUtils().isNetworkAvailable()) {
                    val networkError =
                        NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(networkError))
                } else {
                    val availabilityRepository: AvailabilityRepository = getInjected()
                    // The lambda is labelled so that return@available leaves only this
                    // availability callback after reporting BackendServerUnreachable.
                    availabilityRepository.isAvailable available@{ isAvailable ->
                        if (!isAvailable) {
                            val networkError =
                                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                            callback(Result.failure(networkError))
                            return@available
                        }
                        spreadsheetCall.enqueue(object : Callback<SpreadsheetContent> {
                            /**
                             * If a response was received from the server, this method is called.
                             *
                             * @param call the request call.
                             * @param response the response from the request.
                             */
                            override fun onResponse(
                                call: Call<SpreadsheetContent>,
                                response: Response<SpreadsheetContent>
                            ) {
                                // The status is read from the raw OkHttp response, and a body is
                                // used only for 2xx responses, because `isSuccessful` covers
                                // exactly 200..299.
                                val statusCode = response.raw().code
                                val body = if (response.isSuccessful) response.body() else null
                                if (SpreadsheetContent::class == Unit::class && statusCode in 200..299) {
                                    // If the user specified [Unit] as the generic type parameter, do not try to create
                                    // a new instance, rather use a safe cast
                                    callback(Result.success(Unit as SpreadsheetContent))
                                } else if (body != null && statusCode in 200..299) {
                                    // HTTP Status Code was successful
                                    callback(Result.success(body))
                                } else {
                                    // Generic error dispatching
                                    val error = when (statusCode) {
                                        // A 408 maps straight to Timeout without reading the error
                                        // body, and it carries no cause because no exception was
                                        // thrown.
                                        408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                                        401 -> AuthenticationError.Unauthorized
                                        else -> {
                                            // The error body is read once and then reused, because
                                            // OkHttp's `string()` consumes the stream.
                                            val errorBody: String? =
                                                response.errorBody()?.string()
                                            // First, try to parse the error body as a JSON object
                                            var jsonBody: JsonElement? = null
                                            var message: String? = null

                                            // Parsing is best effort: a null or non-JSON body, a
                                            // non-object root, or a non-string "message" all land
                                            // in the catch below.
                                            try {
                                                jsonBody = JsonParser.parseString(errorBody)

                                                // Then, try to get the error message string as a top-level JSON object
                                                message = jsonBody.asJsonObject["message"]?.asString

                                                // Or, if the server did not respond with a JSON object
                                            } catch (e: Throwable) {
                                                // A parse failure is recorded to Crashlytics, and
                                                // jsonBody is reset so no half-parsed element is
                                                // reported. `message` stays null unless it was
                                                // already assigned.
                                                Firebase.crashlytics.recordException(e)
                                                jsonBody = null
                                            }
                                            // Any 5xx becomes ServerError whatever its message.
                                            // For example, 503 with {"message":"Down"} gives
                                            // ServerError(body, "Down"), and the Unauthorized
                                            // message check is never reached.
                                            if (statusCode in 500..599) {
                                                NetworkServiceError.ServerError(
                                                    errorBody,
                                                    message
                                                )
                                            } else {
                                                // A non-5xx response without a usable message
                                                // becomes InvalidResponse with a null message. For
                                                // example, 400 with a plain-text body gives
                                                // InvalidResponse(400, body, null, null).
                                                if (message == null) {
                                                    NetworkServiceError.InvalidResponse(
                                                        statusCode,
                                                        errorBody,
                                                        jsonBody,
                                                        null
                                                    )
                                                } else if (message.uppercase()
                                                        .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                                                ) {
                                                    // This is a case-insensitive prefix match, so any
                                                    // message that starts with the UNAUTHORIZED raw
                                                    // value maps to Unauthorized even on a non-401
                                                    // status.
                                                    AuthenticationError.Unauthorized
                                                } else {
                                                    // The uppercased message must equal a raw value
                                                    // exactly, and the raw values themselves are not
                                                    // uppercased. An unmatched message returns straight
                                                    // out of onResponse with InvalidResponse carrying
                                                    // that message, so the dispatch below is skipped.
                                                    val e: Throwable = when (message.uppercase()) {
                                                        ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> GetSpreadsheetError.MissingMandatoryFields
                                                        ErrorMessage.ERROR_INVALID_FORMAT.rawValue -> GetSpreadsheetError.InvalidFormat
                                                        ErrorMessage.ERROR_NO_TRAININGS_TO_EXPORT.rawValue -> GetSpreadsheetError.NoTrainingsToExport
                                                        else -> return callback(
                                                            Result.failure(
                                                                NetworkServiceError.InvalidResponse(
                                                                    statusCode,
                                                                    errorBody,
                                                                    jsonBody,
                                                                    message
                                                                )
                                                            )
                                                        )
                                                    }
                                                    // The matched spreadsheet error becomes the value of
                                                    // the whole `when`, and the common dispatch below
                                                    // delivers it.
                                                    e
                                                }
                                            }
                                        }
                                    }
                                    // Every mapped error except the unmatched-message case reaches
                                    // the callback here, exactly once.
                                    callback(Result.failure(error))
                                    return
                                }
                            }

                            /**
                             * When a network or an internal unexpected error occurs.
                             *
                             * @param call the request call.
                             * @param t the throwable that caused the failure.
                             */
                            override fun onFailure(call: Call<SpreadsheetContent>, t: Throwable) {
                                // Network or unexpected internal error
                                if (t is UnknownHostException) {
                                    // Transport failures map by exception type: an unresolvable
                                    // host becomes CannotResolveHost and a socket timeout becomes
                                    // Timeout, each keeping the original exception as its cause.
                                    val unknownHostError =
                                        NetworkServiceError.ConnectionError(
                                            ConnectionFailure.CannotResolveHost(t)
                                        )
                                    callback(Result.failure(unknownHostError))
                                } else if (t is SocketTimeoutException) {
                                    val timeoutError =
                                        NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                                    callback(Result.failure(timeoutError))
                                } else {
                                    // Any other failure, including cancellation or I/O errors, is
                                    // wrapped unchanged in NetworkServiceError.Failure.
                                    callback(
                                        Result.failure(
                                            NetworkServiceError.Failure(t)
                                        )
                                    )
                                }
                            }
                        })
                    }
                }
                // The holder is updated after the enqueue is set up, so the caller's Ref points at
                // the retry call instead of the call that failed.
                call.element = spreadsheetCall
            } catch (t: Throwable) {
                // The callback is notified before the exception is recorded, and the early return
                // keeps the failed-refresh check below from running.
                callback(Result.failure(NetworkServiceError.Failure(t)))
                Firebase.crashlytics.recordException(t)
                return
            }
        }
        // This is true only when the refresh failed, because a successful Result has no exception.
        // The caller then receives the error that triggered the refresh, not the refresh's own
        // exception.
        if (result.exceptionOrNull() !== null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
