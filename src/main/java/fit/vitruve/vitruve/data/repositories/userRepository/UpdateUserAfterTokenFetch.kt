/*
 * Handles the result of a token refresh by retrying a user update with the new token and reporting
 * the outcome through one result callback. With a fresh token, it registers that token for later
 * lookups and builds the update request. It then checks device connectivity and backend
 * availability before enqueuing the request asynchronously. The Retrofit callbacks turn HTTP
 * statuses, JSON error messages and transport exceptions into the app's error types. The created
 * call is published through a shared reference object, and a failed refresh passes the error
 * supplied at construction to the callback.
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

class UpdateUserAfterTokenFetch(
    private val callback: (Result<UserDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<UserDto>?>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val updatedFields: Map<String, Any?>
) : (Result<String>) -> Unit {
    /**
     * Exactly one of the two handlers below runs, since a Result is either a success or a failure.
     */
    override operator fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                // Registered before the request is built, so code that resolves FirebaseToken
                // afterwards gets the refreshed value rather than the previous one.
                registerSingleton(FirebaseToken::class, FirebaseTokenSupplier(newToken))

                // The request is only created here; nothing is sent until enqueue is called inside
                // the availability check.
                val call = repository.userServiceDataSource.updateUser(
                    BearerToken(newToken).toString(),
                    updatedFields
                )
                // An offline device fails fast with NetworkUnavailable and the call is never
                // enqueued, though it is still stored in the reference below.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    // Availability is answered through a callback, so enqueuing and every later
                    // result depend on that asynchronous answer.
                    getInjected(AvailabilityRepository::class).isAvailable { available ->
                        if (!available) {
                            callback(
                                Result.failure(
                                NetworkServiceError.ConnectionError(
                                    ConnectionFailure.BackendServerUnreachable
                                )
                            )
                            )
                            // Returns from the lambda only, leaving the built call unsent.
                            return@isAvailable
                        }

                        call.enqueue(object : Callback<UserDto> {
                            override fun onResponse(
                                call: Call<UserDto>,
                                response: Response<UserDto>
                            ) {
                                // The status is read from the raw response so that one value
                                // drives both the success and the error branches.
                                val statusCode = response.raw().code
                                // The body is taken only for successful responses; for example, a
                                // 204 with no body leaves this null and falls through to error
                                // parsing.
                                val success = if (response.isSuccessful) response.body() else null
                                // Branches are tried in order: a usable 2xx body, then 401, then
                                // 408, then decoding of the error body for everything else.
                                val resultData: Result<UserDto> = when {
                                    UserDto::class.java == Unit::class.java && statusCode in 200..299 ->
                                        Result.success(Unit as UserDto)
                                    success != null && statusCode in 200..299 -> Result.success(success)
                                    // A 401 maps straight to Unauthorized without reading the
                                    // error body.
                                    statusCode == 401 -> Result.failure(AuthenticationError.Unauthorized)
                                    // A server-sent 408 becomes a Timeout with no underlying
                                    // exception, unlike a client-side socket timeout, which
                                    // onFailure handles.
                                    statusCode == 408 -> Result.failure(
                                        NetworkServiceError.ConnectionError(
                                            ConnectionFailure.Timeout(
                                                null
                                            )
                                        )
                                    )
                                    else -> {
                                        // The error body is read once here, and its string is
                                        // reused for every error type below.
                                        val errorBodyStr = response.errorBody()?.string()
                                        var json: JsonElement? = null
                                        // Expects a JSON object with a string message field; a
                                        // missing body, non-JSON text, a non-object or an absent
                                        // or non-string message all yield null.
                                        val rawServerMessage = try {
                                            json = JsonParser.parseString(errorBodyStr)
                                            json?.asJsonObject?.get("message")?.asString
                                        } catch (e: Throwable) {
                                            Firebase.crashlytics.recordException(e)
                                            // Cleared so that a body which parsed but was not an
                                            // object is not attached to the error.
                                            json = null
                                            null
                                        }

                                        when {
                                            // Any 5xx becomes ServerError whatever the message;
                                            // for example, a 503 with a valid message still lands
                                            // here.
                                            statusCode in 500..599 ->
                                                Result.failure(
                                                    NetworkServiceError.ServerError(
                                                        errorBodyStr,
                                                        rawServerMessage
                                                    )
                                                )

                                            // A non-5xx status without a readable message, such as
                                            // a 404 with an HTML body, becomes InvalidResponse
                                            // with the status and raw body.
                                            rawServerMessage == null ->
                                                Result.failure(
                                                    NetworkServiceError.InvalidResponse(
                                                        statusCode,
                                                        errorBodyStr,
                                                        json,
                                                        null
                                                    )
                                                )

                                            // A prefix match ignoring case, so a message that
                                            // begins with the UNAUTHORIZED text maps to
                                            // Unauthorized even on, say, a 403.
                                            rawServerMessage.uppercase().startsWith(
                                                ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                                            ) ->
                                                Result.failure(AuthenticationError.Unauthorized)

                                            else -> {
                                                // The upper-cased message must equal one rawValue
                                                // exactly; unlike the prefix test above, the enum
                                                // value is not upper-cased here.
                                                val claimedError = when (
                                                    rawServerMessage.uppercase()
                                                ) {
                                                    ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue ->
                                                        UpdateUserError.MissingMandatoryFields()
                                                    ErrorMessage.MANDATORY_FIELDS_CANNOT_BE_NULL.rawValue ->
                                                        UpdateUserError.MandatoryFieldsCannotBeNull()
                                                    ErrorMessage.INVALID_NAME_LENGTH.rawValue ->
                                                        UpdateUserError.InvalidNameLength()
                                                    ErrorMessage.INVALID_LAST_NAME_LENGTH.rawValue ->
                                                        UpdateUserError.InvalidLastNameLength()
                                                    ErrorMessage.INVALID_HEIGHT.rawValue ->
                                                        UpdateUserError.InvalidHeightValue()
                                                    ErrorMessage.INVALID_FORMAT_OF_SPORTS_FIELD.rawValue ->
                                                        UpdateUserError.InvalidSportsFieldFormat()
                                                    ErrorMessage.INVALID_WEIGHTS_FORMAT.rawValue ->
                                                        UpdateUserError.InvalidWeightsFormat()
                                                    ErrorMessage.INVALID_BIRTHDATE_FORMAT.rawValue ->
                                                        UpdateUserError.InvalidBirthDate()
                                                    ErrorMessage.NOT_ENOUGH_PERMISSIONS_TO_UPDATE_OTHER_USER.rawValue ->
                                                        UpdateUserError.NotEnoughPermissionsToUpdateOtherUser()
                                                    else -> null
                                                }
                                                // Unrecognised messages keep the parsed JSON and the
                                                // message in InvalidResponse, so callers can still
                                                // show or log them.
                                                if (claimedError != null) {
                                                    Result.failure(claimedError)
                                                } else {
                                                    Result.failure(
                                                        NetworkServiceError.InvalidResponse(
                                                            statusCode,
                                                            errorBodyStr,
                                                            json,
                                                            rawServerMessage
                                                        )
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                                // The mapped result is delivered once for this response.
                                callback(resultData)
                            }

                            override fun onFailure(call: Call<UserDto>, t: Throwable) {
                                // Transport failures are split by exception type: a failed host
                                // lookup, a socket timeout, and anything else as a generic Failure
                                // carrying the throwable.
                                when (t) {
                                    is UnknownHostException -> callback(Result.failure(
                                        NetworkServiceError.ConnectionError(
                                            ConnectionFailure.CannotResolveHost(t)
                                        )
                                    ))
                                    is SocketTimeoutException -> callback(Result.failure(
                                        NetworkServiceError.ConnectionError(
                                            ConnectionFailure.Timeout(t)
                                        )
                                    ))
                                    else -> callback(Result.failure(NetworkServiceError.Failure(t)))
                                }
                            }
                        })
                    }
                }
                // Runs as soon as the availability check has been started, so the reference can
                // hold the call before it is enqueued. It is also set on the offline path, where
                // the call is never enqueued.
                callRef.element = call
            } catch (e: Throwable) {
                // Any exception thrown while registering, building or checking is reported as a
                // generic Failure and recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        result.onFailure {
            // The refresh failure itself is only logged; the callback receives the original error
            // given at construction.
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
