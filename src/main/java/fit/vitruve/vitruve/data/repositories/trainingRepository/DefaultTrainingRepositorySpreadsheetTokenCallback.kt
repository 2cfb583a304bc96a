/*
 * Turns the outcome of a token refresh into the result of a spreadsheet download. On a refreshed
 * token it registers the token as a singleton, builds the spreadsheet request, checks device
 * connectivity and then backend availability, and only then enqueues the call. Every HTTP response
 * or transport failure is mapped to a typed error or to the parsed content and passed to the
 * stored callback. Error responses are classified by status code first and then by the "message"
 * field of a JSON error body. If the refresh itself failed, the error given to the constructor is
 * reported instead.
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

import kotlin.Result

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Context: [DefaultTrainingRepository].
 */
private class DefaultTrainingRepositorySpreadsheetTokenCallback
    (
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
    private val forcedMainVelocityMetric: MainVelocityMetric?
) : (Result<String>) -> Unit {
    // Receives the token refresh result. The success branch runs the whole request flow inside a
    // try, so an exception thrown while registering, building or checking is turned into a failure
    // instead of escaping.
    override fun invoke(result: Result<String>) {
        result.onSuccess {
            try {
                // Registers the refreshed token string as the FirebaseToken singleton before the
                // request is built, so the registration happens even when the request later fails.
                registerSingleton(FirebaseToken::class) { FirebaseToken(it) }
                // Retrofit only builds the call here and sends nothing until enqueue below.
                // SpreadsheetUnit and MainVelocityMetric are passed as their raw values, and an
                // absent forced metric is sent as null.
                val request = repository.trainingServiceDataSource.getSpreadsheetForTrainingDay(
                    bearerToken = BearerToken(it).toString(),
                    dayTimestampInSecondsMilliseconds = dayTimestampInMilliseconds,
                    exerciseUniqueName = exerciseUniqueName,
                    languageCode = languageCode,
                    spreadsheetUnit = spreadsheetUnit.rawValue,
                    onlyConcentric = onlyConcentric,
                    forcedMainVelocityMetric = forcedMainVelocityMetric?.rawValue
                )

                // The connectivity check runs after the call is built, so when the device is
                // offline the call object exists but is never enqueued, and the caller gets
                // NetworkUnavailable.
                if (!NetworkUtils().isNetworkAvailable()) {
                    val err: Throwable = NetworkServiceError.ConnectionError(
                        ConnectionFailure.NetworkUnavailable
                    )
                    callback(Result.failure(err))
                } else {
                    // Backend availability is reported asynchronously. Only a true answer lets the
                    // request be sent; false yields BackendServerUnreachable and returns from the
                    // lambda.
                    getInjected(AvailabilityRepository::class).isAvailable { result1: Boolean ->
                        if (!result1) {
                            val err: Throwable =
                                NetworkServiceError.ConnectionError(
                                    ConnectionFailure.BackendServerUnreachable
                                )
                            callback(Result.failure(err))
                            return@isAvailable
                        }

                        // enqueue sends the call asynchronously, and exactly one of onResponse or
                        // onFailure then delivers the result.
                        request.enqueue(object : Callback<SpreadsheetContent> {
                            override fun onResponse(
                                call: Call<SpreadsheetContent>,
                                response: Response<SpreadsheetContent>
                            ) {
                                // The status comes from the raw response, and the body is kept
                                // only for successful responses. A 2xx response with a null body
                                // therefore still takes the error branch, classified by its own
                                // status code.
                                val status: Int = response.raw().code
                                val body: SpreadsheetContent? =
                                    if (response.isSuccessful) response.body() else null
                                if (body == null || status !in 200..299) {
                                    when (status) {
                                        // A 401 maps straight to Unauthorized without reading the
                                        // error body.
                                        401 -> {
                                            callback(Result.failure(AuthenticationError.Unauthorized))
                                            return
                                        }

                                        // A 408 becomes a Timeout with no cause, unlike transport
                                        // timeouts in onFailure, which carry the exception.
                                        408 -> {
                                            callback(
                                                Result.failure(
                                                    NetworkServiceError.ConnectionError(
                                                        ConnectionFailure.Timeout(null)
                                                    )
                                                )
                                            )
                                            return
                                        }

                                        else -> {
                                            // The error body is read into a string once and reused
                                            // both for parsing and for the error objects below.
                                            val errorBody = response.errorBody()?.string()
                                            var json: JsonElement?
                                            var message: String? = null
                                            // An error body that is not JSON, is not a JSON
                                            // object, or has a non-string "message" lands in the
                                            // catch. There it is recorded to Crashlytics, and both
                                            // json and message stay null. A valid object without
                                            // "message" keeps json and leaves message null.
                                            try {
                                                json = JsonParser.parseString(
                                                    errorBody
                                                )
                                                message = json
                                                    .asJsonObject
                                                    .get("message")
                                                    ?.asString
                                            } catch (e: Throwable) {
                                                Firebase.crashlytics.recordException(e)
                                                json = null
                                            }

                                            // Any 5xx status becomes ServerError with the raw body
                                            // and whatever message was parsed, possibly null. This
                                            // check comes before the message checks, so a 500 with
                                            // an unparseable body is still a server error.
                                            if (status in 500..599) {
                                                callback(
                                                    Result.failure(
                                                        NetworkServiceError.ServerError(
                                                            errorBody,
                                                            message
                                                        )
                                                    )
                                                )
                                                return
                                            }

                                            // A non-5xx error without a usable message becomes
                                            // InvalidResponse carrying the status, raw body and
                                            // parsed json. For example, a 404 with a plain-text
                                            // body ends here with json null.
                                            if (message == null) {
                                                callback(
                                                    Result.failure(
                                                        NetworkServiceError.InvalidResponse(
                                                            status,
                                                            errorBody,
                                                            json,
                                                            null
                                                        )
                                                    )
                                                )
                                                return
                                            }

                                            // This is a case-insensitive prefix match. Any message
                                            // whose upper-cased form starts with the upper-cased
                                            // UNAUTHORIZED raw value maps to Unauthorized, even
                                            // when extra text follows.
                                            if (message
                                                    .uppercase()
                                                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                                            ) {
                                                callback(Result.failure(AuthenticationError.Unauthorized))
                                                return
                                            }

                                            // Only the message is upper-cased here. The raw values
                                            // are compared as they stand, so a branch matches only
                                            // when its raw value is itself upper case.
                                            when (message.uppercase()) {
                                                ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> {
                                                    callback(Result.failure(GetSpreadsheetError.MissingMandatoryFields))
                                                }

                                                ErrorMessage.ERROR_INVALID_FORMAT.rawValue -> {
                                                    callback(Result.failure(GetSpreadsheetError.InvalidFormat))
                                                }

                                                ErrorMessage.ERROR_NO_TRAININGS_TO_EXPORT.rawValue -> {
                                                    callback(Result.failure(GetSpreadsheetError.NoTrainingsToExport))
                                                }

                                                else -> {
                                                    // A message that matches none of the known values is
                                                    // kept in InvalidResponse along with status, body
                                                    // and json.
                                                    callback(
                                                        Result.failure(
                                                            NetworkServiceError.InvalidResponse(
                                                                status,
                                                                errorBody,
                                                                json,
                                                                message
                                                            )
                                                        )
                                                    )
                                                }
                                            }

                                            // Every error path returns before the success line, so
                                            // an error response never reaches the success
                                            // callback.
                                            return
                                        }
                                    }
                                }

                                // This line is reached only when the status is 2xx and the body is
                                // non-null, which smart-casts body to non-null.
                                callback(Result.success(body))
                            }

                            // onFailure covers transport failures where no HTTP response arrived.
                            // A failed host lookup and a socket timeout get distinct connection
                            // errors that keep the exception, and anything else is wrapped in
                            // Failure.
                            override fun onFailure(call: Call<SpreadsheetContent>, t: Throwable) {
                                when (t) {
                                    is UnknownHostException -> {
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.CannotResolveHost(t)
                                                )
                                            )
                                        )
                                    }

                                    is SocketTimeoutException -> {
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.Timeout(t)
                                                )
                                            )
                                        )
                                    }

                                    else -> {
                                        callback(Result.failure(NetworkServiceError.Failure(t)))
                                    }
                                }
                            }
                        })
                    }
                }
                // The call is stored in the shared reference on every path that reaches here,
                // including the offline case and a negative availability answer. Because the
                // availability check is asynchronous, this assignment can happen before the
                // request is actually enqueued.
                this.call.element = request
            } catch (e: Throwable) {
                // The exception is wrapped in Failure and delivered to the callback first, then
                // reported to Crashlytics.
                val err: Throwable = NetworkServiceError.Failure(e)
                callback(Result.failure(err))
                Firebase.crashlytics.recordException(e)
            }
        }.onFailure {
            // The refresh exception is not passed on; the caller receives the error this object
            // was created with, and only a fixed log line marks the refresh failure.
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }

}
