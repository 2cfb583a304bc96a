/*
 * Completes a tags request after a token refresh. On a successful refresh, the new token is
 * registered as the FirebaseToken supplier and a tags call is built with it. That call runs only
 * if the device has a network and the availability repository reports the backend up. Its response
 * or transport failure is mapped to an ExerciseTag, a NetworkServiceError or an
 * AuthenticationError and passed to the callback. If the refresh itself failed, the error captured
 * at construction is reported instead.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseTag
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

// Handles the token refresh result: on success the tags request is built and retried,
// on failure the original error is reported.
internal class TagsTokenRefreshHandler(
    private val callback: (Result<ExerciseTag>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseTag>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
) : (Result<String>) -> Unit {
    /**
     * isSuccess and onFailure are mutually exclusive, so each refresh result takes exactly one of
     * the two paths below.
     */
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            try {
                val newToken = result.getOrThrow()
                // Registers a supplier for FirebaseToken that returns the refreshed token, so
                // later lookups of FirebaseToken get it rather than the old one.
                registerSingleton(FirebaseToken::class, TagsTokenSupplier(newToken))
                // Building the Retrofit call sends nothing; the request only goes out when enqueue
                // runs after both checks pass.
                val call = repository.exerciseServiceDataSource.tags(BearerToken(newToken).toString())

                // Without a device network, NetworkUnavailable is reported and the backend is
                // never asked.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    availabilityRepository.isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                        } else {
                            call.enqueue(object : Callback<ExerciseTag> {
                                override fun onResponse(call: Call<ExerciseTag>, response: Response<ExerciseTag>) {
                                    val statusCode = response.raw().code
                                    if (ExerciseTag::class == Unit::class && statusCode in 200..299) {
                                        callback(Result.success(Unit as ExerciseTag))
                                        return
                                    }
                                    // A body is read only for successful responses, so a 2xx reply
                                    // with a null body still falls into the error branch below.
                                    val result: ExerciseTag? = if (response.isSuccessful) response.body() else null

                                    if (result == null || statusCode !in 200..299) {
                                        when (statusCode) {
                                            401 -> {
                                                callback(Result.failure(AuthenticationError.Unauthorized))
                                            }
                                            408 -> {
                                                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                                            }
                                            else -> {
                                                // The error body stream can be read only once, so
                                                // its text is kept here and reused for parsing and
                                                // for the error objects.
                                                val body = response.errorBody()?.string()
                                                var json: JsonElement? = null
                                                var error: String? = null
                                                // A body that is not valid JSON, or not an object,
                                                // throws; the exception goes to Crashlytics and both
                                                // values reset to null, so the error is still
                                                // reported without a message.
                                                try {
                                                    json = JsonParser.parseString(body)
                                                    error = json?.asJsonObject?.get("message")?.asString
                                                } catch (e: Throwable) {
                                                    Firebase.crashlytics.recordException(e)
                                                    json = null
                                                    error = null
                                                }
                                                // Examples: 503 becomes ServerError with the raw
                                                // body and message. A 400 whose message starts with
                                                // "unauthorized" in any letter case becomes
                                                // AuthenticationError.Unauthorized. A 400 with no
                                                // message becomes InvalidResponse with a null
                                                // message.
                                                val networkError = when (statusCode) {
                                                    in 500..599 -> {
                                                        NetworkServiceError.ServerError(body, error)
                                                    }
                                                    else -> {
                                                        if (error == null) NetworkServiceError.InvalidResponse(statusCode, body, json, null)
                                                        else if (!error.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()))
                                                            NetworkServiceError.InvalidResponse(statusCode, body, json, error)
                                                        else AuthenticationError.Unauthorized
                                                    }
                                                }
                                                callback(Result.failure(networkError))
                                            }
                                        }
                                        return
                                    }

                                    callback(Result.success(result))
                                }

                                // Transport failures with no HTTP response: UnknownHostException
                                // maps to CannotResolveHost, SocketTimeoutException maps to
                                // Timeout, and anything else is wrapped as Failure.
                                override fun onFailure(call: Call<ExerciseTag>, t: Throwable) {
                                    when (t) {
                                        is UnknownHostException -> {
                                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
                                        }
                                        is SocketTimeoutException -> {
                                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
                                        }
                                        else -> {
                                            callback(Result.failure(NetworkServiceError.Failure(t)))
                                        }
                                    }
                                }
                            })
                        }
                    }
                }
                // The shared holder is pointed at the new call on every path that reaches this
                // line, including when NetworkUnavailable was reported and nothing was enqueued.
                callRef.element = call
            } catch (error: Throwable) {
                // Any exception while registering the token or building the call is reported as a
                // Failure and also recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // Reports the error captured at construction, not the exception from the failed
            // refresh.
            callback(Result.failure(error))
        }
    }
}
