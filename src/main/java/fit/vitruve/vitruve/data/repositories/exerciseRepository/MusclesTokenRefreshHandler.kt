/*
 * Handles the result of a token refresh for a muscles request and retries that request with the
 * new token. On success it registers the token for injection and builds a new muscles call. It
 * then checks device connectivity and backend reachability before sending the call, and maps the
 * HTTP response or transport failure into a Result for the caller's callback. The retry call is
 * stored in the shared call reference. If the refresh fails, the error this handler was created
 * with is reported instead.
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
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseMuscle
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MusclesTokenRefreshHandler(
    private val callback: (Result<List<ExerciseMuscle>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseMuscle>>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                // Registering the new token first means later injections of FirebaseToken get the
                // refreshed value; the factory holds the string and builds the token when asked.
                registerSingleton(FirebaseToken::class, MusclesFirebaseTokenFactory(newToken))
                // The retry is authorized with the new token wrapped in BearerToken.
                val retryCall = repository.exerciseServiceDataSource.muscles(BearerToken(newToken).toString())
                val networkUtils = NetworkUtils()

                if (!networkUtils.isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availbilityRepository = getInjected(AvailabilityRepository::class)
                    // The retry is sent only when this check reports the backend as reachable.
                    availbilityRepository.isAvailable { isReachable ->
                        if (isReachable) {
                            retryCall.enqueue(object : Callback<List<ExerciseMuscle>> {
                                override fun onResponse(call: Call<List<ExerciseMuscle>>, response: Response<List<ExerciseMuscle>>) {
                                    val httpCode = response.raw().code
                                    // A body is taken only from a successful response, so error
                                    // responses always reach the status-code mapping below.
                                    val body = if (response.isSuccessful) response.body() else null

                                    // A non-null body with a 2xx code is delivered as success; a
                                    // 2xx response with no body falls through to the mapping
                                    // below.
                                    if (body != null && (httpCode in 200..299 || Unit::class == List::class)) {
                                        @Suppress("UNCHECKED_CAST")
                                        callback(Result.success(body))
                                        return
                                    }

                                    when (httpCode) {
                                        401 -> callback(Result.failure(AuthenticationError.Unauthorized))

                                        // A 408 is reported as a timeout with no cause, since no
                                        // exception exists for it.
                                        408 -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))

                                        else -> {
                                            // The error body can be read only once, so its text is
                                            // kept and reused both for parsing and in the error
                                            // values.
                                            val errorBodyString = response.errorBody()?.string()
                                            var errorMessage: String? = null
                                            var jsonElement: JsonElement? = null
                                            // Only a JSON object with a string "message" field
                                            // yields errorMessage. If parsing throws, the
                                            // exception is recorded and both values are set to
                                            // null, so the response still maps to an error below.
                                            try { jsonElement = JsonParser.parseString(errorBodyString); errorMessage = jsonElement?.asJsonObject?.get("message")?.asString
                                            } catch (t: Throwable) {
                                                Firebase.crashlytics.recordException(t)
                                                jsonElement = null
                                                errorMessage = null
                                            }

                                            when {
                                                // 5xx is tested before the message, so a server
                                                // error is reported as ServerError even when its
                                                // body carries a message.
                                                httpCode in 500..599 -> {
                                                    callback(Result.failure(NetworkServiceError.ServerError(errorBodyString, errorMessage)))
                                                }

                                                errorMessage != null -> {
                                                    // Both sides are uppercased with Locale.ROOT, so the
                                                    // prefix test ignores case without depending on the
                                                    // device locale.
                                                    val cleanedErrorMessage = errorMessage.uppercase(Locale.ROOT)
                                                    val expectedTokenExpirationMessage = ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)

                                                    if (cleanedErrorMessage.startsWith(expectedTokenExpirationMessage)) {
                                                        callback(Result.failure(AuthenticationError.Unauthorized))

                                                    } else {
                                                        // Any other message keeps the code, raw body, parsed
                                                        // JSON and message together in InvalidResponse.
                                                        callback(Result.failure(NetworkServiceError.InvalidResponse(httpCode, errorBodyString, jsonElement, errorMessage)))
                                                    }
                                                }

                                                else -> {
                                                    callback(Result.failure(NetworkServiceError.InvalidResponse(httpCode, errorBodyString, jsonElement, null)))
                                                }
                                            }
                                        }
                                    }
                                }

                                override fun onFailure(call: Call<List<ExerciseMuscle>>, t: Throwable) {
                                    // Unknown host and socket timeout become specific connection
                                    // errors that keep the exception; anything else is wrapped as
                                    // a generic Failure.
                                    when (t) {
                                        is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
                                        is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
                                        else -> callback(Result.failure(NetworkServiceError.Failure(t)))
                                    }
                                }
                            })
                        } else {
                            // An unreachable backend fails without sending the retry.
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                        }
                    }
                }
                // This runs after the connectivity branch and outside the reachability lambda. The
                // reference therefore holds the retry call on both the offline and online paths,
                // unless an exception jumps to the catch first.
                callRef.element = retryCall
            } catch (e: Throwable) {
                // Any exception while setting up the retry is reported as a Failure and recorded.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The refresh's own exception is dropped; the caller sees the error that started the
            // refresh.
            callback(Result.failure(error))
        }
    }
}
