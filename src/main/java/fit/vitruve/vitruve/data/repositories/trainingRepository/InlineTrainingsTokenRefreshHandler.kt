/*
 * Retries a trainings request after a token refresh has finished. When the refresh succeeds, it
 * registers a provider for the new token and rebuilds the request with a bearer header. It then
 * checks device connectivity and backend availability before enqueuing the call, and maps the HTTP
 * status, error body or transport exception to a Result for the callback. The rebuilt call is
 * stored in the shared callRef holder; when the refresh itself failed, the error that led to it is
 * reported instead.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Date

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * error holds the failure that caused the refresh; the exercise name, dates, page, limit and order
 * are passed unchanged into the rebuilt request.
 */
internal class InlineTrainingsTokenRefreshHandler(
    private val callback: (Result<List<TrainingDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<TrainingDto>>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val exerciseUniqueName: String,
    private val fromDate: Date?,
    private val toDate: Date?,
    private val page: Int?,
    private val limit: Int?,
    private val descendingOrder: Boolean,
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                // Registers a provider wrapping newToken as the FirebaseToken singleton before the
                // request is built; this registration stays in place even if the request below
                // later fails.
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))
                // Dates go from milliseconds to whole seconds by integer division, e.g. 90,500 ms
                // becomes 90; a null date stays null. Building the Retrofit Call does not send it.
                val call: Call<List<TrainingDto>> = repository.trainingServiceDataSource.trainings(
                    BearerToken(newToken).toString(),
                    exerciseUniqueName,
                    fromDate?.time?.div(1000),
                    toDate?.time?.div(1000),
                    page,
                    limit,
                    descendingOrder
                )

                // With no network the call is created but never enqueued, and the callback gets
                // NetworkUnavailable at once.
                if (!NetworkUtils().isNetworkAvailable()) {
                    val exception = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(exception))
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    // The backend availability answer arrives through this lambda; the call is
                    // enqueued only from inside it, after a positive answer.
                    availabilityRepository.isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable
                                    )
                                )
                            )
                            // Leaves only the lambda, so an unreachable backend means the call is
                            // never sent.
                            return@isAvailable
                        }

                        call.enqueue(object : Callback<List<TrainingDto>> {
                            override fun onResponse(
                                call: Call<List<TrainingDto>>,
                                response: Response<List<TrainingDto>>
                            ) {
                                // The status comes from the raw OkHttp response; the body is read
                                // only for a successful response and otherwise stays null.
                                val httpCode = response.raw().code
                                val body = if (response.isSuccessful) response.body() else null

                                // Only applies when the expected response type is Unit
                                if (List::class == Unit::class && httpCode in 200..299) {
                                    callback(Result.success(Unit as List<TrainingDto>))
                                } else if (body != null && httpCode in 200..299) {
                                    // A success needs both a 2xx status and a non-null body; a 2xx
                                    // with a null body falls through to the when below and ends as
                                    // an error.
                                    callback(Result.success(body))
                                } else when (httpCode) {
                                    // A 401 maps straight to Unauthorized without reading the
                                    // error body.
                                    HttpURLConnection.HTTP_UNAUTHORIZED -> {
                                        callback(Result.failure(AuthenticationError.Unauthorized))
                                    }
                                    HttpURLConnection.HTTP_CLIENT_TIMEOUT -> {
                                        // A 408 status has no throwable behind it, so Timeout gets
                                        // null as its cause.
                                        val exception = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                                        callback(Result.failure(exception))
                                    }
                                    else -> {
                                        // The error body is read once into errorString and reused
                                        // both for parsing and as the raw text kept in the error
                                        // objects.
                                        val errorString = response.errorBody()?.string()
                                        // Any parse failure, such as a body that is not a JSON
                                        // object, is recorded to Crashlytics and leaves both json
                                        // and jsonMessage null; a JSON object without a message
                                        // field keeps json but gives a null message.
                                        val parsed = runCatching {
                                            val element = JsonParser.parseString(errorString)
                                            element to element?.asJsonObject?.get("message")?.asString
                                        }.onFailure(Firebase.crashlytics::recordException).getOrNull()
                                        val json = parsed?.first
                                        val jsonMessage = parsed?.second

                                        val exception = when (httpCode) {
                                            in 500..599 -> {
                                                // Every 5xx status becomes ServerError, whether or
                                                // not a message was found.
                                                NetworkServiceError.ServerError(
                                                    errorString,
                                                    jsonMessage
                                                )
                                            }
                                            else -> {
                                                val message = jsonMessage

                                                if (message == null) {
                                                    // Without a message there is nothing to match, so
                                                    // the status, raw text and parsed JSON go into
                                                    // InvalidResponse.
                                                    NetworkServiceError.InvalidResponse(
                                                        httpCode,
                                                        errorString,
                                                        json,
                                                        message,
                                                    )
                                                } else {
                                                    when {
                                                        // The message is matched by prefix in upper case
                                                        // against the UNAUTHORIZED error text, so any letter
                                                        // case matches, and a non-401 status carrying that
                                                        // message still ends as Unauthorized.
                                                        message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                                            AuthenticationError.Unauthorized
                                                        }
                                                        else                                                                            -> {
                                                            NetworkServiceError.InvalidResponse(
                                                                httpCode,
                                                                errorString,
                                                                json,
                                                                message,
                                                            )
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        callback(Result.failure(exception))
                                    }
                                }
                            }

                            // Called when no HTTP response was received; host lookup failures and
                            // socket timeouts get their own ConnectionFailure kinds with the
                            // exception as cause, and any other throwable is wrapped in Failure.
                            override fun onFailure(call: Call<List<TrainingDto>>, t: Throwable) {
                                when (t) {
                                    is UnknownHostException -> {
                                        val exception = NetworkServiceError.ConnectionError(
                                            ConnectionFailure.CannotResolveHost(t)
                                        )
                                        callback(Result.failure(exception))
                                    }
                                    is SocketTimeoutException -> {
                                        val exception = NetworkServiceError.ConnectionError(
                                            ConnectionFailure.Timeout(t)
                                        )
                                        callback(Result.failure(exception))
                                    }
                                    else -> {
                                        val exception = NetworkServiceError.Failure(t)
                                        callback(Result.failure(exception))
                                    }
                                }
                            }
                        })
                    }
                }

                // Runs after either branch above, so callRef holds the rebuilt call even when the
                // network check kept it from being enqueued.
                callRef.element = call
            } catch (exception: Throwable) {
                // Anything thrown while registering, building or checking is reported as Failure
                // and also recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(exception)))
                Firebase.crashlytics.recordException(exception)
            }
        }

        // A failed refresh is logged, and the callback gets the original error passed to the
        // constructor, not the refresh failure.
        result.onFailure {
            Log.e(TAG, "Could not refresh token")
            callback(Result.failure(error))
        }
    }

    private companion object {
        private const val TAG = "retrofit"
    }
}
