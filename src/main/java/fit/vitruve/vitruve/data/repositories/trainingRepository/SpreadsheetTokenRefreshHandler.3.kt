/*
 * Retries a spreadsheet download for one training day once a token refresh has finished, and
 * reports the outcome to the caller through a single Result callback. The refresh result comes in
 * through invoke: on success a provider for the new token is registered, a fresh Retrofit call is
 * built from the stored query parameters, and it is enqueued only after the device network check
 * and the backend availability check both pass. The Retrofit response or transport failure is
 * turned into a typed error or a SpreadsheetContent value. The rebuilt call is written into the
 * shared Ref, so code holding that same Ref sees the retried call. If the refresh itself failed,
 * the error that triggered the refresh is passed on instead.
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
 * The fields hold everything needed to repeat the request: the caller's callback, the shared call
 * holder, the error that caused the refresh, and the original query parameters. The token field is
 * kept but never read in this class.
 */
internal class SpreadsheetTokenRefreshHandler(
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
     * Only one branch of invoke runs, because a Result is either a success or a failure.
     */
    override fun invoke(
        newToken: Result<String>
    ) {
        if (newToken.isSuccess) {
            val renewedTokenUnwrapped = newToken.getOrThrow()
            try {
                // The provider is registered before the retry is built, so the renewed token stays
                // registered even if the retry fails later.
                val provider = RenewedFirebaseTokenProvider(renewedTokenUnwrapped)
                registerSingleton(FirebaseToken::class, provider)

                // The bearer value is the string form of BearerToken built from the new token, not
                // the raw token. Every other parameter is the one given to this handler.
                val newCall = repository.trainingServiceDataSource.getSpreadsheetForTrainingDay(
                    bearerToken = BearerToken(renewedTokenUnwrapped).toString(),
                    dayTimestampInMilliseconds = dayTimestampInMilliseconds,
                    exerciseUniqueName = exerciseUniqueName,
                    languageCode = languageCode,
                    spreadsheetUnit = spreadsheetUnit.rawValue,
                    onlyConcentric = onlyConcentric,
                    forcedMainVelocityMetric = forcedMainVelocityMetric?.rawValue
                )

                val networkUtils = NetworkUtils()
                // If the device has no network, the call is built but never enqueued, and the
                // caller gets NetworkUnavailable at once.
                if (!networkUtils.isNetworkAvailable()) {
                    callback(Result.failure(
                        NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable))
                    )
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    // The availability answer comes through a callback, so enqueueing and the
                    // callback result may happen after invoke has returned.
                    availabilityRepository.isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable
                                    )
                                )
                            )
                        } else {
                            newCall.enqueue(object : Callback<SpreadsheetContent?> {
                                override fun onResponse(
                                    call: Call<SpreadsheetContent?>,
                                    response: Response<SpreadsheetContent?>
                                ) {
                                    // The raw HTTP status drives the mapping. The body is read
                                    // only for successful responses, so a non-2xx status always
                                    // arrives here with body null.
                                    val statusCode = response.raw().code
                                    val body = if (response.isSuccessful) response.body() else null

                                    if (SpreadsheetContent::class.java.equals(Unit::class.java) &&
                                        statusCode in 200..299
                                    ) {
                                        callback(Result.success(Unit as SpreadsheetContent))
                                        return
                                    }

                                    // A 2xx status with a body is the only normal success. A 2xx
                                    // with no body, such as 204, falls through to the status
                                    // switch below.
                                    if (body != null && statusCode in 200..299) {
                                        callback(Result.success(body))
                                        return
                                    }

                                    // Only 401 and 408 are mapped without reading the error body.
                                    // Every other status, including a bodiless 2xx, is decided
                                    // from the parsed error body.
                                    when (statusCode) {
                                        401 -> {
                                            callback(Result.failure(AuthenticationError.Unauthorized))
                                        }
                                        // There is no exception for a 408 response, so the Timeout
                                        // carries null.
                                        408 -> {
                                            callback(
                                                Result.failure(
                                                    NetworkServiceError
                                                        .ConnectionError(ConnectionFailure.Timeout(null))
                                                )
                                            )
                                        }
                                        else -> {
                                            val errorBody = response
                                                .errorBody()
                                                ?.string()


                                            // fieldMessage is assigned only after the whole run
                                            // block completes. If any step throws, it stays null.
                                            var fieldMessage: String? = null
                                            // A missing or malformed error body is recorded and treated as absent
                                            val body: JsonElement? = try {
                                                // Parsing can throw on a null or non-JSON body. It
                                                // can also throw when the JSON is not an object, for
                                                // example [1], or when "message" is not a string.
                                                // All of these end in the catch with body null.
                                                val parsedBody = JsonParser.parseString(errorBody)
                                                fieldMessage = run {
                                                    val fieldName = "message"
                                                    val bodyAsObject = parsedBody?.asJsonObject
                                                    val value = bodyAsObject?.get(fieldName)
                                                    value?.asString
                                                }
                                                parsedBody
                                            } catch (ex: Throwable) {
                                                Firebase.crashlytics.recordException(ex)
                                                null
                                            }

                                            // Every 5xx becomes ServerError with the raw error
                                            // text and any message, whatever that message says.
                                            when (statusCode) {
                                                in 500..599 -> {
                                                    callback(
                                                        Result.failure(
                                                            NetworkServiceError.ServerError(
                                                                errorBody, fieldMessage
                                                            )
                                                        )
                                                    )
                                                }
                                                else -> {
                                                    // With no usable message, the raw text and the
                                                    // parsed JSON go into InvalidResponse. For example,
                                                    // a 204 with no error body gives
                                                    // InvalidResponse(204, null, null, null).
                                                    if (fieldMessage == null) {
                                                        callback(
                                                            Result.failure(
                                                                NetworkServiceError.InvalidResponse(
                                                                    statusCode, errorBody, body,
                                                                                null
                                                                )
                                                            )
                                                        )
                                                    } else {
                                                        // The first matching arm wins. Unauthorized is
                                                        // matched as a case-insensitive prefix. The other
                                                        // three compare the upper-cased message with each
                                                        // raw value as it stands.
                                                        val errorMessage = when {
                                                            fieldMessage
                                                                .uppercase()
                                                                .startsWith(
                                                                    ErrorMessage.UNAUTHORIZED
                                                                        .rawValue.uppercase()
                                                                ) -> AuthenticationError.Unauthorized

                                                            fieldMessage.uppercase() ==
                                                                    ErrorMessage.MISSING_MANDATORY_FIELDS
                                                                        .rawValue ->
                                                                GetSpreadsheetError
                                                                    .MissingMandatoryFields

                                                            fieldMessage.uppercase() ==
                                                                    ErrorMessage.ERROR_INVALID_FORMAT
                                                                        .rawValue ->
                                                                GetSpreadsheetError.InvalidFormat

                                                            fieldMessage.uppercase() ==
                                                                    ErrorMessage.ERROR_NO_TRAININGS_TO_EXPORT
                                                                        .rawValue ->
                                                                GetSpreadsheetError.NoTrainingsToExport

                                                            else -> null
                                                        }

                                                        // A message that matches none of the known values is
                                                        // kept as the description of InvalidResponse, so the
                                                        // caller can still show it.
                                                        if (errorMessage != null){
                                                            callback(Result.failure(errorMessage))
                                                        } else {
                                                            callback(
                                                                Result.failure(
                                                                    NetworkServiceError
                                                                        .InvalidResponse(
                                                                            statusCode = statusCode,
                                                                            errorBody = errorBody,
                                                                            body = body,
                                                                            descriptionMessage =
                                                                                fieldMessage,
                                                                        )
                                                                )
                                                            )
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Transport failures with no HTTP response are split by exception
                                // type, and each failure carries the original throwable.
                                override fun onFailure(call: Call<SpreadsheetContent?>, t: Throwable) {
                                    when (t) {
                                        is UnknownHostException -> {
                                            callback(
                                                Result.failure(
                                                    NetworkServiceError
                                                        .ConnectionError(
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
                                            // Any other throwable is wrapped in the generic
                                            // Failure.
                                            callback(Result.failure(NetworkServiceError.Failure(t)))
                                        }
                                    }
                                }
                            })
                        }
                    }
                }

                // The call is stored whether or not it ends up enqueued, because the availability
                // check may answer after this line.
                call.element = newCall
            } catch (ex: Throwable) {
                // Only exceptions thrown before invoke returns are caught here. Retrofit runs its
                // response callbacks later, so exceptions thrown inside them are not caught by
                // this block.
                callback(Result.failure(NetworkServiceError.Failure(ex)))
                Firebase.crashlytics.recordException(ex)
            }
        }

        // The caller gets the error that started the refresh, not the refresh failure. The refresh
        // failure is only logged.
        if (newToken.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
