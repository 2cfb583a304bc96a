/*
 * Resumes a delete-trainings request after a token refresh and interprets the server's reply
 * itself. On a successful refresh it registers the new token and builds the call with a bearer
 * header. It then checks device network and server availability, and only then enqueues the call
 * with an inline Retrofit callback. That callback turns HTTP status codes, the error body's JSON
 * message field and transport exceptions into Result values for callback. A failed refresh reports
 * originalError, the error that caused the refresh.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonObject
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
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class DeleteTrainingsTokenHandlerRetry (
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val originalError: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingsToDelete: TrainingsToDeleteDto
) : (Result<String>) -> Unit {
    override operator fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                // Registers a lambda that wraps the refreshed token in a FirebaseToken.
                registerSingleton(FirebaseToken::class) {
                    FirebaseToken(newToken)
                }

                val newCall = repository.trainingServiceDataSource.deleteTrainingsForDay(
                    BearerToken(newToken).toString(),
                    trainingsToDelete = trainingsToDelete
                )

                val networkUtils = NetworkUtils()
                if (!networkUtils.isNetworkAvailable()) {
                    callback(Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.NetworkUnavailable
                        )
                    ))
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)

                    availabilityRepository.isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(Result.failure(
                                NetworkServiceError.ConnectionError(
                                    ConnectionFailure.BackendServerUnreachable
                                )
                            ))
                            // Returning here skips the enqueue, so an unreachable server never
                            // receives the delete.
                            return@isAvailable
                        }

                        newCall.enqueue(object : Callback<Unit> {
                            override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                                // The status is read from the raw OkHttp response. Any status in
                                // 200..299 is success, and no body is read on that path.
                                val statusCode = response.raw().code
                                val result: Result<Unit> = when (statusCode) {
                                    in 200..299 -> Result.success(Unit)
                                    401 -> Result.failure(AuthenticationError.Unauthorized)
                                    // A 408 has no exception to attach, so the timeout carries
                                    // null, unlike the transport timeout in onFailure.
                                    408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                                    else -> {
                                        // Every other status reads the error body once as a
                                        // string, which is null when there is no error body.
                                        val errorBodyString = response.errorBody()?.string()
                                        var jsonObject: JsonObject?
                                        var message: String?
                                        try {
                                            // If the body is null, is not JSON, is not an object,
                                            // or its message cannot be read as a string, the
                                            // exception is recorded. Both values then become null
                                            // instead of failing the response.
                                            jsonObject =
                                                JsonParser.parseString(errorBodyString).asJsonObject
                                            message = jsonObject["message"]?.asString
                                        } catch (e: Throwable) {
                                            Firebase.crashlytics.recordException(e)
                                            jsonObject = null
                                            message = null
                                        }

                                        // 5xx is checked first, so a server error stays a
                                        // ServerError even when its message would match one of the
                                        // codes below.
                                        if (statusCode in 500..599) {
                                            Result.failure(NetworkServiceError.ServerError(errorBodyString, message))
                                        } else if (message == null) {
                                            Result.failure(
                                                NetworkServiceError.InvalidResponse(
                                                    statusCode,
                                                    errorBodyString,
                                                    jsonObject,
                                                    null
                                                )
                                            )
                                        } else if (message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                            // The match is case-insensitive and by prefix, so a
                                            // message that begins with the unauthorized code and
                                            // adds detail still maps to Unauthorized, as a 401
                                            // does.
                                            Result.failure(AuthenticationError.Unauthorized)
                                        } else {
                                            var errorMessage: Throwable? = null
                                            // Only message is uppercased here, so this matches
                                            // only when rawValue is itself all upper case.
                                            if (message.uppercase() == ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue) {
                                                errorMessage = DeleteTrainingsError.MissingMandatoryFields
                                            }

                                            // A recognised message becomes its specific error.
                                            // Anything else falls back to InvalidResponse carrying
                                            // the message.
                                            errorMessage?.let {
                                                Result.failure(it)
                                            } ?: run {
                                                Result.failure(
                                                    NetworkServiceError.InvalidResponse(
                                                        statusCode,
                                                        errorBodyString,
                                                        jsonObject,
                                                        message
                                                    )
                                                )
                                            }
                                        }
                                    }
                                }
                                // Each response produces one Result for callback.
                                callback(result)
                            }

                            override fun onFailure(call: Call<Unit>, t: Throwable) {
                                // An unresolved host and a socket timeout each get their own
                                // ConnectionFailure with the exception attached. Anything else is
                                // wrapped as Failure.
                                val result: NetworkServiceError = when (t) {
                                    is UnknownHostException -> NetworkServiceError.ConnectionError(
                                        ConnectionFailure.CannotResolveHost(t)
                                    )
                                    is SocketTimeoutException -> NetworkServiceError.ConnectionError(
                                        ConnectionFailure.Timeout(t)
                                    )
                                    else -> NetworkServiceError.Failure(t)
                                }

                                callback(Result.failure(result))
                            }
                        })
                    }
                }

                // This runs after the if/else, so callRef points at the new call whether or not it
                // was enqueued.
                callRef.element = newCall
            } catch (e: Throwable) {
                // An exception from registration, from building the call or from the checks
                // becomes a Failure. Callback is told before Crashlytics records it.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // Only a failed refresh reaches here. Its own error is logged, and callback receives
        // originalError.
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(originalError))
        }
    }
}
