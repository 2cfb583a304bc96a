/*
 * Handles the outcome of a forced token refresh for a training delete. On success it registers the
 * new token, builds a fresh delete call with it and checks device network and backend availability
 * before enqueuing. It then maps the HTTP response or transport failure into a Result for
 * callback. The new call is published through the shared callRef. If the refresh itself failed,
 * the error that caused the refresh is reported instead.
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
import fit.vitruve.vitruve.data.models.errors.DeleteTrainingsError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingsToDeleteDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * error is the failure that triggered the refresh, and it is what callback receives when the
 * refresh fails.
 */
internal class DeleteTrainingsTokenHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingsToDelete: TrainingsToDeleteDto
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        val resultCallback = callback
        val deleteTrainingsCallInFunction = callRef

        result.onSuccess { newToken ->
            try {
                // The new token is registered before the retry, so later lookups of FirebaseToken
                // see it.
                registerSingleton<FirebaseToken>(DeleteTrainingsTokenSupplier(newToken))

                // The retry uses the refreshed token, not the constructor's token, with the same
                // trainingsToDelete payload.
                val callToAssign = repository.trainingServiceDataSource.deleteTrainingsForDay(
                    BearerToken(newToken).toString(),
                    trainingsToDelete
                )

                val networkUtils = NetworkUtils()
                if (!networkUtils.isNetworkAvailable()) {
                    resultCallback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                    // callRef still receives the new call even though it is not enqueued on this
                    // path.
                    deleteTrainingsCallInFunction.element = callToAssign
                    return
                }
                (getInjected<AvailabilityRepository>() as AvailabilityRepository).isAvailable { isAvailable ->
                    if (!isAvailable) {
                        // When the backend is unreachable, the call built above is never enqueued.
                        resultCallback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                        return@isAvailable
                    }
                    callToAssign.enqueue(object : Callback<Unit> {
                        override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                            val firstCallCode = response.raw().code
                            // The body is read only for successful responses; failures use
                            // errorBody below.
                            val body = if (response.isSuccessful) response.body() else null
                            val result: Result<Unit> = when {
                                // Any 2xx code, for example 204 with no body, yields success(Unit)
                                // whatever the body holds.
                                Unit::class.java == Unit::class.java && firstCallCode in 200..299 -> Result.success(Unit)
                                body != null && firstCallCode in 200..299 -> Result.success(body)
                                firstCallCode == HttpURLConnection.HTTP_UNAUTHORIZED -> {
                                    Result.failure(AuthenticationError.Unauthorized)
                                }

                                // A 408 becomes a Timeout with a null cause, since there is no
                                // exception to attach.
                                firstCallCode == 408 -> Result.failure(
                                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                                )

                                else -> {
                                    // string() reads the error body once; the same text is reused
                                    // in every failure built below.
                                    val errorBodyString = response.errorBody()?.string()
                                    var errorJson: JsonElement? = null
                                    var errorStr: String? = null
                                    try {
                                        errorJson = JsonParser.parseString(errorBodyString)
                                        // errorStr stays null when the JSON has no message field,
                                        // for example {"error":"x"}.
                                        errorStr = errorJson?.asJsonObject?.get("message")?.asString
                                    } catch (e: Throwable) {
                                        Firebase.crashlytics.recordException(e)
                                        // If parsing or reading the message throws, the exception
                                        // is recorded and errorJson is cleared, so later errors
                                        // carry no JSON.
                                        errorJson = null
                                    }
                                    when {
                                        // A 5xx takes priority over any message, so a 503 with a
                                        // message still becomes ServerError.
                                        firstCallCode in 500..599 -> Result.failure(
                                            NetworkServiceError.ServerError(
                                                errorBodyString,
                                                errorStr
                                            )
                                        )

                                        // A non-5xx response with no readable message keeps the
                                        // code, the raw body and any parsed JSON.
                                        errorStr == null -> Result.failure(
                                            NetworkServiceError.InvalidResponse(
                                                firstCallCode,
                                                errorBodyString,
                                                errorJson,
                                                null
                                            )
                                        )

                                        else -> if (errorStr.uppercase().startsWith(
                                                ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                                            )
                                        ) {
                                            // Both sides are uppercased, so a message that differs
                                            // only in case, or that has trailing text after the
                                            // prefix, still counts as Unauthorized.
                                            Result.failure(AuthenticationError.Unauthorized)
                                        } else {
                                            val error = when {
                                                // Only MissingMandatoryFields is mapped; the
                                                // uppercased message must equal rawValue exactly as
                                                // stored.
                                                errorStr.uppercase() == ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> DeleteTrainingsError.MissingMandatoryFields
                                                else -> when (errorStr.uppercase()) {
                                                    else -> null
                                                }
                                            }

                                            if (error != null) {
                                                Result.failure(error)
                                            } else {
                                                // An unrecognised message is kept in InvalidResponse
                                                // along with the code, body and JSON.
                                                Result.failure(
                                                    NetworkServiceError.InvalidResponse(
                                                        firstCallCode,
                                                        errorBodyString,
                                                        errorJson,
                                                        errorStr
                                                    )
                                                )
                                            }
                                        }
                                    }
                                }
                            }

                            resultCallback(result)
                        }

                        // Transport failures are split into host resolution, timeout, or a generic
                        // Failure carrying the original throwable.
                        override fun onFailure(call: Call<Unit>, t: Throwable) {
                            if (t is UnknownHostException) {
                                resultCallback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
                            } else if (t is SocketTimeoutException) {
                                resultCallback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
                            } else {
                                resultCallback(Result.failure(NetworkServiceError.Failure(t)))
                            }
                        }
                    })
                }

                // This runs as soon as isAvailable returns, whether or not its callback has run
                // yet.
                deleteTrainingsCallInFunction.element = callToAssign
            } catch (e: Throwable) {
                // Anything thrown while registering, building or scheduling the retry is reported
                // first and then recorded.
                resultCallback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // A failed refresh logs and reports the original error rather than the refresh exception.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            resultCallback(Result.failure(error))
        }
    }
}
