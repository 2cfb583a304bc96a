/*
 * Handles the result of a token refresh by registering the new token and fetching the current
 * user, reporting the outcome to one callback. On a refreshed token it registers a FirebaseToken
 * supplier, builds a fetchMe call with the bearer header, then checks device connectivity and
 * backend availability before enqueueing the call. userCallback turns the Retrofit response or
 * transport failure into a Result<UserDto>, mapping HTTP codes and the error body's "message"
 * field to typed errors. The created call is written to the shared callRef, and a failed refresh
 * reports the error supplied at construction.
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
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.UserDto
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
 * Acts as the completion handler passed to a token refresh, so it is invoked once with either the
 * new token string or a refresh failure.
 */
class CurrentUserTokenHandler(
    private val callback: (Result<UserDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<UserDto>>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val deviceId: String
) : (Result<String>) -> Unit {

    /**
     * Runs only one of the two branches: onSuccess when the refresh produced a token, onFailure
     * otherwise.
     */
    override fun invoke(result: Result<String>) {
        result.onSuccess { token ->
            try {
                // The lambda's `token` is the refreshed token. It shadows the property inside this
                // block.
                registerSingleton(FirebaseToken::class, FirebaseTokenSupplier(token))
                // The bearer header is built from the refreshed token.
                val call = repository.userServiceDataSource.fetchMe(
                    BearerToken(token).toString(),
                    deviceId = this.deviceId,
                    "Android"
                )

                // Without a network the call is built but never enqueued, and NetworkUnavailable
                // is reported straight away.
                if (!NetworkUtils().isNetworkAvailable()) {
                    val error = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(error))
                } else {
                    val availabilityRepository = getInjected<AvailabilityRepository>()
                    // The fetch is enqueued only after the backend reports itself available;
                    // otherwise BackendServerUnreachable is returned and the call stays idle.
                    availabilityRepository.isAvailable { isServerAvailable ->
                        if (!isServerAvailable) {
                            val error =
                                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                            return@isAvailable callback(Result.failure(error))
                        }

                        call.enqueue(userCallback(callback))
                    }
                }
                // The call is stored even on the no-network path, so holders of callRef see it
                // whether or not it was enqueued.
                callRef.element = call
            } catch (error: Throwable) {
                // Catches exceptions raised while registering the token, building the call or
                // checking availability, wraps them as Failure and records them in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // Reports the error supplied at construction, not the refresh failure itself.
            callback(Result.failure(error))
        }
    }
}

// Maps the fetched user response, or its error body, onto the callback's result.
private fun userCallback(callback: (Result<UserDto>) -> Unit) = object : Callback<UserDto> {
    override fun onResponse(call: Call<UserDto>, response: Response<UserDto>) {
        val code = response.raw().code
        // The body is taken only for a successful response; for an error response it stays null.
        val okResponse = if (response.isSuccessful) response.body() else null

        if (UserDto::class == Unit::class && code in 200..299) {
            @Suppress("UNCHECKED_CAST")
            return callback(Result.success(Unit as UserDto))
        }
        // Success needs both a 2xx code and a non-null body, so a 204 with no body falls through
        // to the error mapping below.
        if (okResponse != null && code in 200..299) {
            return callback(Result.success(okResponse))
        }

        // 401 and 408 are decided from the code alone, without reading the error body.
        val failure: Throwable = when (code) {
            401 -> AuthenticationError.Unauthorized
            408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
            else -> {
                // The body can be read only once, so its text is kept for both parsing and the
                // error objects.
                val errorJson = response.errorBody()?.string()
                var errorElement: JsonElement? = null
                val errorMessage = try {
                    // A missing body or one that isn't a JSON object throws here, which is
                    // recorded and yields a null message; a JSON object lacking "message" yields
                    // null without an exception.
                    errorElement = JsonParser.parseString(errorJson)
                    errorElement?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    Firebase.crashlytics.recordException(e)
                    errorElement = null
                    null
                }

                when {
                    // Server errors keep the raw body and any message, whatever the message says,
                    // e.g. 503 with {"message":"down"} gives ServerError(json, "down").
                    code in 500..599 -> NetworkServiceError.ServerError(errorJson, errorMessage)
                    // Example: 204 with no body has a null error body, parsing fails, and the
                    // result is InvalidResponse(204, null, null, null).
                    errorMessage == null -> NetworkServiceError.InvalidResponse(code, errorJson, errorElement, null)
                    // UNAUTHORIZED is matched as a case-insensitive prefix, while the following
                    // checks compare the upper-cased message with the raw values as they stand.
                    errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                        AuthenticationError.Unauthorized
                    errorMessage.uppercase() == ErrorMessage.ERROR_USER_NOT_FOUND.rawValue ->
                        AuthenticationError.UserNotRegistered
                    errorMessage.uppercase() == ErrorMessage.USER_NOT_REGISTERED.rawValue ->
                        AuthenticationError.UserNotRegistered
                    errorMessage.uppercase() == ErrorMessage.EMAIL_NOT_VERIFIED.rawValue ->
                        AuthenticationError.EmailNotVerified
                    else -> NetworkServiceError.InvalidResponse(code, errorJson, errorElement, errorMessage)
                }
            }
        }

        callback(Result.failure(failure))
    }

    // Transport failures are split by exception type so that host lookup failures and timeouts get
    // their own ConnectionFailure.
    override fun onFailure(call: Call<UserDto>, t: Throwable) {
        when (t) {
            is UnknownHostException ->
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            is SocketTimeoutException ->
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
