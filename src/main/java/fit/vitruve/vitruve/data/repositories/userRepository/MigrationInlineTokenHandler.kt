/*
 * Sends a user's migration request once a Firebase token refresh has finished, and turns every
 * outcome into a Result for the caller's callback. A successful refresh registers the new token
 * and builds the migration call with it as a bearer header and the uid in the body. The call is
 * enqueued only after the device reports a network and the availability repository reports the
 * backend reachable. HTTP status codes, JSON error messages and transport exceptions are mapped to
 * specific error types. The built call is also stored in the shared callRef.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.MigrationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Handles the response of a function that tries to refresh a given Firebase JWT Token.
 *
 * @property callback Callback to be invoked after the token has been used in a migration request.
 * @property callRef A reference to the call object used to call the migration API.
 * @property error The [Throwable] reported to [callback] when the token cannot be refreshed.
 * @property repository The repository associated with the migration request.
 * @property token The token sent as bearer with the first migration request.
 * @property uid The UID that is being migrated.
 */
private class MigrationInlineTokenHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val uid: String
) : (Result<String?>) -> Unit {
    /**
     * Runs the request branch only when the refresh succeeded. On failure it reports the error
     * given at construction, so the caller decides which Throwable a failed refresh surfaces as.
     */
    override fun invoke(result: Result<String?>) {
        if (result.isSuccess) {
            // A successful result must carry a non-null token. This line sits outside the try
            // block, so a null value is not turned into a callback failure.
            val newToken = result.getOrNull()!!
            try {
                // Registers the refreshed token with the injection container before the request is
                // built.
                registerSingleton<FirebaseToken> {
                    FirebaseToken(newToken)
                }
                // Only builds the Retrofit call here. Nothing is sent until the enqueue below, so
                // the two availability checks can still stop it.
                val call = repository.userServiceDataSource.migrateUserFromRealtimeDBToFirestoreDB(
                    BearerToken(newToken).toString(),
                    mapOf("uid" to uid)
                )
                val availabilityCheck = NetworkUtils()
                // This check is synchronous and local. It runs before the server probe, so the
                // unavailable case reports NetworkUnavailable without a network round trip.
                if (availabilityCheck.isNetworkAvailable().not())
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                else {
                    val availabilityRepository = getInjected<AvailabilityRepository>()
                    // The rest of the flow continues inside this callback. The enqueue therefore
                    // happens only after the backend has answered the probe.
                    availabilityRepository.isAvailable { serverReachable ->
                        if (serverReachable.not()) {
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                        } else {
                            call.enqueue(
                                object : Callback<Unit?> {
                                    override fun onResponse(call: Call<Unit?>, response: Response<Unit?>) {
                                        // Reads the status from the raw OkHttp response, so the
                                        // code is known even when the body is empty or
                                        // unsuccessful.
                                        val responseCode = response.raw().code
                                        // Reads the body only for successful responses; errors are
                                        // read from errorBody further down.
                                        val responseBody = if (response.isSuccessful) response.body() else null

                                        when {
                                            // The class comparison always holds, so any 2xx status
                                            // reports success whatever the body contains. For
                                            // example, 204 with no body succeeds.
                                            Unit::class == Unit::class && responseCode in 200..299 -> {
                                                callback(Result.success(value = Unit))
                                            }
                                            else -> {
                                                when {
                                                    responseBody != null && responseCode in 200..299 -> callback(Result.success(responseBody))
                                                    else -> {
                                                        // Picks the error for non-2xx codes: 401 maps
                                                        // straight to Unauthorized and 408 to a timeout,
                                                        // both without reading the body. Every other code
                                                        // goes through errorReason.
                                                        val failureReason = when (responseCode) {
                                                            HttpURLConnection.HTTP_UNAUTHORIZED -> AuthenticationError.Unauthorized
                                                            HttpURLConnection.HTTP_CLIENT_TIMEOUT -> {
                                                                // A 408 response carries no exception, so the
                                                                // timeout is built with null rather than a
                                                                // Throwable.
                                                                val listenerReason = ConnectionFailure.Timeout(null)
                                                                NetworkServiceError.ConnectionError(listenerReason)
                                                            }
                                                            else -> {
                                                                // The error body is read once into a string here;
                                                                // both the JSON parse and the error values reuse
                                                                // that string.
                                                                val errorResponseBody = response.errorBody()?.string()

                                                                // Builds the failure from the error body. 5xx codes
                                                                // always become ServerError, and other codes are
                                                                // matched by the JSON "message" field.
                                                                fun errorReason(): Throwable {
                                                                    var errorMessage: String? = null
                                                                    var errorJson: JsonElement? = null
                                                                    try {
                                                                        errorJson = JsonParser.parseString(errorResponseBody)
                                                                        // The body must be a JSON object with a string
                                                                        // "message" field. Any other shape throws inside
                                                                        // this try and lands in the catch.
                                                                        errorMessage = errorJson?.asJsonObject?.get("message")?.asString
                                                                    } catch (t: Throwable) {
                                                                        // Parse problems are recorded to Crashlytics but not
                                                                        // surfaced. Both values are reset to null, so the
                                                                        // response falls through to InvalidResponse. For
                                                                        // example, 404 with a plain-text body gives
                                                                        // InvalidResponse(404, body, null, null).
                                                                        Firebase.crashlytics.apply {
                                                                            recordException(t)
                                                                        }
                                                                        errorJson = null
                                                                        errorMessage = null
                                                                    }

                                                                    // For 5xx the message is attached if one was parsed.
                                                                    // For example, 503 with {"message":"x"} gives
                                                                    // ServerError(body, "x").
                                                                    return if (responseCode in 500..599) {
                                                                        NetworkServiceError.ServerError(
                                                                            errorResponseBody,
                                                                            errorMessage
                                                                        )
                                                                    } else {
                                                                        when {
                                                                            errorMessage == null -> NetworkServiceError.InvalidResponse(
                                                                                responseCode,
                                                                                errorResponseBody,
                                                                                errorJson,
                                                                                null
                                                                            )
                                                                            // This is a case-insensitive prefix match, so any
                                                                            // message that begins with the unauthorized text
                                                                            // counts, including longer messages.
                                                                            errorMessage.uppercase(Locale.ROOT).startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)) -> AuthenticationError.Unauthorized
                                                                            // These two checks uppercase only the message and
                                                                            // compare it with the raw value unchanged. They
                                                                            // therefore match only when that raw value is itself
                                                                            // all uppercase.
                                                                            errorMessage.uppercase(Locale.ROOT) == ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> MigrationError.MissingValueForUid
                                                                            errorMessage.uppercase(Locale.ROOT) == ErrorMessage.NO_DATA_IN_REALTIME_DB.rawValue -> MigrationError.NoMigrationNeeded
                                                                            else -> NetworkServiceError.InvalidResponse(
                                                                                responseCode,
                                                                                errorResponseBody,
                                                                                errorJson,
                                                                                errorMessage
                                                                            )
                                                                        }
                                                                    }
                                                                }

                                                                errorReason()
                                                            }
                                                        }

                                                        callback(Result.failure(failureReason))
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Handles transport failures with no HTTP response. Host
                                    // resolution and socket timeouts get dedicated
                                    // ConnectionFailure reasons, and everything else is wrapped in
                                    // Failure.
                                    override fun onFailure(call: Call<Unit?>, t: Throwable) {
                                        when {
                                            t is UnknownHostException -> {
                                                val listenerReason = ConnectionFailure.CannotResolveHost(t)
                                                val connectionError = NetworkServiceError.ConnectionError(listenerReason)
                                                callback(Result.failure(connectionError))
                                            }
                                            t is SocketTimeoutException -> {
                                                val listenerReason = ConnectionFailure.Timeout(t)
                                                val connectionError = NetworkServiceError.ConnectionError(listenerReason)
                                                callback(Result.failure(connectionError))
                                            }
                                            else -> {
                                                callback(Result.failure(NetworkServiceError.Failure(t)))
                                            }
                                        }
                                    }
                                }
                            )
                        }
                    }
                }
                // Runs right after the checks start, whether or not the call is later enqueued.
                // The reference therefore always holds the built call once this point is reached.
                callRef.element = call
            } catch (t: Throwable) {
                // Covers exceptions thrown synchronously while registering, building or checking
                // availability. The callback is told first and the exception is then sent to
                // Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(t)))
                Firebase.crashlytics.recordException(t)
            }
        }
        // Only a failed result has an exception, so this never runs after the success branch. The
        // refresh exception itself is ignored in favour of the preset error.
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
