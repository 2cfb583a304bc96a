/*
 * Runs after a token refresh finishes and either retries a user update with the new token or
 * reports the update's first error. On success it registers the new token as the FirebaseToken
 * singleton and builds an updateUser call with the same fields. It then checks the device network
 * and the backend's availability before it enqueues that call. The HTTP response or transport
 * failure is mapped to a typed Result and handed to callback. The built call is stored in callRef,
 * and exceptions thrown while setting up are reported as NetworkServiceError.Failure and recorded
 * in Crashlytics.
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
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError.ConnectionError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError.InvalidResponse
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError.ServerError
import fit.vitruve.vitruve.data.models.errors.UpdateUserError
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

// Retries the user update once a refreshed token is available, otherwise reports the original error.
class UpdateUserTokenRefreshHandler(
    private val callback: (Result<UserDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<UserDto>?>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val updatedFields: Map<String, Any?>,
) : (Result<String>) -> Unit {
    /**
     * The Result holds the refreshed token string on success; a Result is either success or
     * failure, so exactly one of the two blocks below runs.
     */
    override fun invoke(result: Result<String>) {
        if (result.isSuccess)
            result.getOrThrow().let {
                try {
                    // Registering first means later getInjected lookups of FirebaseToken get the
                    // new token, even if the retried update itself fails.
                    registerSingleton<FirebaseToken>(FirebaseTokenSupplier(it))

                    // This only builds the call, with the token wrapped as a BearerToken; it is
                    // not sent until both availability checks pass.
                    val call = repository.userServiceDataSource.updateUser(
                        token = BearerToken(it).toString(),
                        updatedFields = updatedFields,
                    )
                    NetworkUtils().let {
                        // When offline, callback gets NetworkUnavailable and return@let leaves
                        // only this NetworkUtils block, so the unsent call is still stored in
                        // callRef below.
                        if (!it.isNetworkAvailable()) {
                            val exception: ConnectionError = ConnectionError(
                                error = ConnectionFailure.NetworkUnavailable
                            )
                            callback(Result.failure(exception))
                            return@let
                        }
                        // Availability is reported through a callback, and the request is enqueued
                        // only when it reports true; otherwise callback gets
                        // BackendServerUnreachable.
                        getInjected<AvailabilityRepository>().isAvailable { isAvailable ->
                            if (!isAvailable) {
                                val exception: ConnectionError = ConnectionError(
                                    error = ConnectionFailure.BackendServerUnreachable
                                )
                                callback(Result.failure(exception))
                                return@isAvailable
                            }
                            call.enqueue(object : Callback<UserDto> {
                                override fun onResponse(call: Call<UserDto>, response: Response<UserDto>) {
                                    // The body is read only from successful responses, so
                                    // nullableResponse is null for every non-2xx status, and also
                                    // for a 2xx whose body is null.
                                    val statusCode = response.raw().code
                                    val nullableResponse: UserDto? = response.takeIf { it.isSuccessful }?.body()

                                    callback(
                                        (Unit::class.java == UserDto::class.java && statusCode in 200..<300).let {
                                            if (it) Result.success(Unit as UserDto)
                                            else if (nullableResponse == null || !(statusCode in 200..<300)) {
                                                // Any non-2xx status, or a 2xx with no body, is
                                                // mapped here: 401 always becomes Unauthorized and
                                                // 408 a Timeout with no cause, whatever the body
                                                // says.
                                                if (statusCode == 401)
                                                    Result.failure(AuthenticationError.Unauthorized)
                                                else if (statusCode == 408)
                                                    Result.failure(ConnectionError(
                                                        error = ConnectionFailure.Timeout(null)
                                                    ))
                                                else {
                                                    // The raw error text is read once and kept, so it
                                                    // can be passed to the error objects built below.
                                                    val errorMessage = response.errorBody()?.string()
                                                    var content: JsonElement? = null
                                                    // If parsing or reading the "message" field throws,
                                                    // the exception is recorded and both content and
                                                    // message end up null; a JSON object without
                                                    // "message" keeps content and yields a null message.
                                                    val message: String? = runCatching {
                                                        content = JsonParser.parseString(errorMessage)
                                                        content?.asJsonObject?.get("message")?.asString
                                                    }.onFailure {
                                                        Firebase.crashlytics.recordException(it)
                                                        content = null
                                                    }.getOrNull()

                                                    // A 5xx status takes precedence over message
                                                    // matching, so a 503 whose body has a message still
                                                    // becomes ServerError, carrying both the raw text
                                                    // and the message.
                                                    if (statusCode in 500..<600)
                                                        Result.failure(ServerError(content = errorMessage, message = message))
                                                    else if (message == null)
                                                        Result.failure(
                                                            InvalidResponse(
                                                                status = statusCode,
                                                                content = errorMessage,
                                                                jsonObject = content,
                                                                message = null,
                                                            )
                                                        )
                                                    else {
                                                        // The prefix check ignores case, so a message that
                                                        // starts with the unauthorized text maps to
                                                        // Unauthorized on any status, such as 403.
                                                        // return@let makes this the value of the let that
                                                        // feeds callback.
                                                        if (message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                                            return@let Result.failure(AuthenticationError.Unauthorized)
                                                        }
                                                        var exception: UpdateUserError? = null
                                                        // Only the message is uppercased, so a branch
                                                        // matches only when the raw value equals the
                                                        // uppercased message exactly; no prefix matching is
                                                        // done here.
                                                        when (message.uppercase()) {
                                                            ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue ->
                                                                exception = UpdateUserError.MissingMandatoryFields()
                                                            ErrorMessage.MANDATORY_FIELDS_CANNOT_BE_NULL.rawValue ->
                                                                exception = UpdateUserError.MandatoryFieldsCannotBeNull()
                                                            ErrorMessage.INVALID_NAME_LENGTH.rawValue ->
                                                                exception = UpdateUserError.InvalidNameLength()
                                                            ErrorMessage.INVALID_LAST_NAME_LENGTH.rawValue ->
                                                                exception = UpdateUserError.InvalidLastNameLength()
                                                            ErrorMessage.INVALID_HEIGHT.rawValue ->
                                                                exception = UpdateUserError.InvalidHeightValue()
                                                            ErrorMessage.INVALID_FORMAT_OF_SPORTS_FIELD.rawValue ->
                                                                exception = UpdateUserError.InvalidSportsFieldFormat()
                                                            ErrorMessage.INVALID_WEIGHTS_FORMAT.rawValue ->
                                                                exception = UpdateUserError.InvalidWeightsFormat()
                                                            ErrorMessage.INVALID_BIRTHDATE_FORMAT.rawValue ->
                                                                exception = UpdateUserError.InvalidBirthDate()
                                                            ErrorMessage.NOT_ENOUGH_PERMISSIONS_TO_UPDATE_OTHER_USER.rawValue ->
                                                                exception = UpdateUserError.NotEnoughPermissionsToUpdateOtherUser()
                                                        }
                                                        // A message that matches none of the known values
                                                        // falls back to InvalidResponse, which keeps the
                                                        // message text alongside the status and raw body.
                                                        if (exception != null)
                                                            Result.failure(exception)
                                                        else Result.failure(
                                                            InvalidResponse(
                                                                status = statusCode,
                                                                content = errorMessage,
                                                                jsonObject = content,
                                                                message = message,
                                                            )
                                                        )
                                                    }
                                                }
                                            }
                                            else Result.success(nullableResponse)
                                        }
                                    )
                                }

                                // Transport failures are split by type: an unresolvable host and a
                                // socket timeout become ConnectionError variants carrying the
                                // cause, and anything else is wrapped in
                                // NetworkServiceError.Failure.
                                override fun onFailure(call: Call<UserDto>, t: Throwable) =
                                    if (t is UnknownHostException)
                                        callback(Result.failure(ConnectionError(
                                            error = ConnectionFailure.CannotResolveHost(t)
                                        )))
                                    else if (t is SocketTimeoutException)
                                        callback(Result.failure(ConnectionError(
                                            error = ConnectionFailure.Timeout(t)
                                        )))
                                    else
                                        callback(Result.failure(NetworkServiceError.Failure(t)))
                            })
                        }
                    }
                    // This runs on every path that reaches it without throwing, including the
                    // offline case, so callRef ends up with the call object whether or not it was
                    // sent.
                    callRef.element = call
                } catch (ex: Throwable) {
                    // This reports exceptions thrown while registering the token, building the
                    // call or starting the checks, and also records them in Crashlytics.
                    callback(Result.failure(NetworkServiceError.Failure(ex)))
                    Firebase.crashlytics.recordException(ex)
                }
            }

        // If the refresh fails, callback gets the update's first error rather than the refresh
        // error; the refresh failure is only logged.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
