/*
 * Handles the outcome of a Firebase token refresh by retrying an exercise download with the new
 * token. On success it registers the refreshed token as the injected FirebaseToken singleton and
 * builds the download call. It then checks device connectivity, then backend availability, and
 * only then enqueues the call. The Retrofit response or transport failure is mapped inline to a
 * Result for the caller's callback. If the refresh fails, the error given at construction is
 * passed to the callback instead. The built call is written into the shared callRef so the code
 * holding that reference can reach it.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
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
 * callback receives the final outcome, error is what gets reported when the refresh itself fails,
 * and callRef is only written here, never read.
 */
class RetryTokenRefreshCallback(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val userId: String,
    private val templateFirebaseId: String,
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            try {

                val refreshedFirebaseToken = result.getOrThrow()

                // Registers a factory yielding the refreshed token as the FirebaseToken singleton
                // before the request is built, so later injector lookups can obtain the new value.
                registerSingleton(FirebaseToken::class) {
                    FirebaseToken(refreshedFirebaseToken)
                }

                // The call is only created here; nothing is sent until enqueue below, and only
                // after both availability checks pass.
                val call = repository.exerciseServiceDataSource.downloadExercise(BearerToken(refreshedFirebaseToken).toString(), userId, templateFirebaseId)

                // A missing local connection fails fast without asking the backend, and the unsent
                // call is still stored in callRef below.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    // Availability is reported asynchronously, so the enqueue and every outcome
                    // from here on may reach callback after invoke has returned.
                    getInjected(AvailabilityRepository::class).isAvailable { available ->
                        if (!available) {
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                            return@isAvailable
                        }

                        call.enqueue(object : Callback<Unit> {
                            override fun onResponse(call: Call<Unit>, response: Response<Unit>) {

                                // The raw HTTP status drives all of the mapping below, and the
                                // body is read only for successful responses.
                                val code = response.raw().code

                                val body =
                                    if (response.isSuccessful)
                                        response.body()
                                    else null

                                // With Unit as the response type, any status in 200..299 gives
                                // Result.success(Unit) whatever the body holds. A 401 maps to
                                // Unauthorized, and a 408 maps to a Timeout with no cause.
                                val result =
                                    if (Unit::class == Unit::class && code in 200..299)
                                        Result.success(Unit)
                                    else if (body != null && code in 200..299)
                                        Result.success(body)

                                    else if (code == 401) {
                                        Result.failure(AuthenticationError.Unauthorized)
                                    } else if (code == 408) {
                                        Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                                    } else {
                                        // An OkHttp error body can be consumed only once, so its
                                        // text is kept and reused for parsing and for the error
                                        // values.
                                        val errorBodyString = response.errorBody()?.string()

                                        var errorBody: JsonElement? = null
                                        var message: String? = null
                                        // If the body is not JSON, or is JSON but not an object,
                                        // parsing or asJsonObject throws. The exception is
                                        // recorded, both values fall back to null, and the status
                                        // code then decides the result.
                                        try {
                                            errorBody = JsonParser.parseString(errorBodyString)
                                            message = errorBody?.asJsonObject?.get("message")?.asString
                                        } catch (jsonError: Throwable) {
                                            Firebase.crashlytics.recordException(jsonError)
                                            errorBody = null
                                            message = null
                                        }

                                        // Any 5xx becomes ServerError even when a message was
                                        // parsed; for example, 503 with {"message":"x"} gives
                                        // ServerError(body, "x").
                                        if (code in 500..599) {
                                            Result.failure(NetworkServiceError.ServerError(errorBodyString, message))
                                        } else {
                                            // Other codes with no message, such as a 404 whose
                                            // body lacks a message field, become InvalidResponse
                                            // carrying the code, the raw text and the parsed JSON.
                                            if (message == null) {
                                                Result.failure(
                                                    NetworkServiceError.InvalidResponse(
                                                        code,
                                                        errorBodyString,
                                                        errorBody,
                                                        message
                                                    )
                                                )

                                            } else {
                                                // This is a case-insensitive prefix match, so any
                                                // message beginning with the unauthorized text maps
                                                // to Unauthorized, even on a 4xx other than 401.
                                                if (message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                                    Result.failure(AuthenticationError.Unauthorized)
                                                } else {
                                                    var specificError: FetchExercisesError? = null

                                                    // The remaining messages are matched whole against
                                                    // the raw values, after uppercasing only the
                                                    // message.
                                                    if (message.uppercase() == ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue) {
                                                        specificError = FetchExercisesError.NotEnoughPermissions()
                                                    } else if (message.uppercase() == ErrorMessage.USER_MUST_BE_ATHLETE.rawValue) {
                                                        specificError = FetchExercisesError.UserMustBeAthlete()
                                                    } else if (message.uppercase() == ErrorMessage.ERROR_CREATING_EXERCISE.rawValue) {
                                                        specificError = FetchExercisesError.ErrorCreatingExercise()
                                                    }

                                                    // An unrecognized message falls through to
                                                    // InvalidResponse, which keeps the message alongside
                                                    // the code and body.
                                                    if (specificError != null) {
                                                        Result.failure(specificError)
                                                    } else {
                                                        Result.failure(
                                                            NetworkServiceError.InvalidResponse(
                                                                code,
                                                                errorBodyString,
                                                                errorBody,
                                                                message,
                                                            )
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    }
                                callback(result)
                            }

                            // Failures with no HTTP response: a failed DNS lookup and a socket
                            // timeout each get their own ConnectionFailure carrying the exception,
                            // and anything else becomes a generic Failure.
                            override fun onFailure(call: Call<Unit>, t: Throwable) {
                                if (t is UnknownHostException) {
                                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
                                } else if (t is SocketTimeoutException) {
                                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
                                } else {
                                    callback(Result.failure(NetworkServiceError.Failure(t)))
                                }
                            }
                        })
                    }
                }

                // Runs right after the availability check is started, so callRef can hold the call
                // before it is enqueued, and also when the network was unavailable.
                callRef.element = call

            } catch (error: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }
        // True only when the refresh failed; the caller gets the error it supplied, and the
        // refresh exception itself is discarded.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(this.error))
        }
    }
}
