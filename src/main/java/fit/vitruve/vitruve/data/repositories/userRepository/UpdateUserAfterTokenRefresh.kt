/*
 * Repeats a user update with a freshly refreshed token and reports the result through a single
 * callback. When the refresh succeeds, it registers a supplier for the new token and builds the
 * update call. It then checks local connectivity and backend availability before enqueuing the
 * call. Each HTTP outcome or transport failure is mapped into a Result: a UserDto on success,
 * otherwise an authentication, connection, server, field-validation or invalid-response error.
 * When the refresh fails, it logs and forwards the error that triggered the refresh rather than
 * the refresh's own failure.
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

/**
 * Retries the user update once a token refresh finishes; if the refresh failed,
 * the original error is reported instead.
 */
class UpdateUserAfterTokenRefresh(
    private val callback: (Result<UserDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<UserDto>?>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val updatedFields: Map<String, Any>
) : (Result<String>) -> Unit {
    /**
     * Every branch below ends in one callback invocation, except an exception thrown from inside
     * the enqueued Callback, which nothing here catches.
     */
    override fun invoke(refreshResult: Result<String>) {
        refreshResult.onSuccess { newToken ->
            try {
                // This runs before the call is built, so later lookups of FirebaseToken through
                // injection yield the new token rather than the expired one.
                registerSingleton(FirebaseToken::class, NewFirebaseTokenSupplier(newToken))
                // The call is only created here; it is sent solely on the path where both
                // connectivity checks pass.
                val call = repository.userServiceDataSource.updateUser(
                    BearerToken(newToken).toString(),
                    updatedFields,
                )
                // If the device is offline, the caller gets NetworkUnavailable and the built call
                // is never enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)

                    // The backend-reachability check reports through its own callback, and the
                    // response handling happens entirely inside it.
                    availabilityRepository.isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                        } else {
                            call.enqueue(object : Callback<UserDto> {
                                override fun onResponse(call: Call<UserDto>, response: Response<UserDto>) {
                                    // The raw HTTP status drives every decision below, and the
                                    // body is read only for 2xx responses.
                                    val code = response.raw().code
                                    val responseBody = if (response.isSuccessful) response.body() else null

                                    when {
                                        UserDto::class == Unit::class && code in 200..299 -> callback(Result.success(Unit as UserDto))
                                        // A 2xx response with a null body skips this branch and
                                        // falls through to the error handling further down.
                                        responseBody != null && code in 200..299 -> callback(Result.success(responseBody))
                                        // A 401 maps straight to Unauthorized without reading the
                                        // error body.
                                        code == 401 -> callback(Result.failure(AuthenticationError.Unauthorized))
                                        // A 408 carries no exception, so the Timeout has a null
                                        // cause, unlike the socket timeout in onFailure.
                                        code == 408 -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                                        else -> {
                                            // The error body is read once into a string, and that
                                            // string is reused for both parsing and the error
                                            // payloads.
                                            val message = response.errorBody()?.string()
                                            var errorJson: JsonElement? = null
                                            // A body with no "message" key yields null without
                                            // throwing. A non-object body, a JSON null message or
                                            // a null string throws instead, and the catch turns
                                            // that into null as well.
                                            val errorMessage = try {
                                                errorJson = JsonParser.parseString(message)
                                                errorJson?.asJsonObject?.get("message")?.asString
                                            } catch (e: Throwable) {
                                                Firebase.crashlytics.recordException(e)
                                                // This is reset so a partly parsed value is not
                                                // passed on. For example, a JSON array parses into
                                                // errorJson, then asJsonObject throws, and the error
                                                // reports no JSON at all.
                                                errorJson = null
                                                null
                                            }
                                            when {
                                                // The 5xx check comes before the message checks, so
                                                // server errors are always reported as ServerError,
                                                // even when no message could be extracted.
                                                code in 500..599 -> callback(
                                                    Result.failure(
                                                        NetworkServiceError.ServerError(
                                                            message,
                                                            errorMessage
                                                        )
                                                    )
                                                )

                                                // A non-5xx response without a usable message
                                                // becomes InvalidResponse, carrying the status code,
                                                // the raw body and any parsed JSON.
                                                errorMessage == null -> callback(
                                                    Result.failure(
                                                        NetworkServiceError.InvalidResponse(
                                                            code,
                                                            message,
                                                            errorJson,
                                                            null
                                                        )
                                                    )
                                                )

                                                // This is a case-insensitive prefix match, so a
                                                // message that begins with the UNAUTHORIZED raw
                                                // value followed by extra detail still maps to
                                                // Unauthorized.
                                                errorMessage.uppercase()
                                                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> callback(
                                                    Result.failure(AuthenticationError.Unauthorized)
                                                )

                                                else -> {
                                                    // Only the message is uppercased here, not the raw
                                                    // values. A case therefore matches only if its
                                                    // rawValue equals the uppercased message exactly.
                                                    val mappedError = when (errorMessage.uppercase()) {
                                                        ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> UpdateUserError.MissingMandatoryFields()
                                                        ErrorMessage.MANDATORY_FIELDS_CANNOT_BE_NULL.rawValue -> UpdateUserError.MandatoryFieldsCannotBeNull()
                                                        ErrorMessage.INVALID_NAME_LENGTH.rawValue -> UpdateUserError.InvalidNameLength()
                                                        ErrorMessage.INVALID_LAST_NAME_LENGTH.rawValue -> UpdateUserError.InvalidLastNameLength()
                                                        ErrorMessage.INVALID_HEIGHT.rawValue -> UpdateUserError.InvalidHeightValue()
                                                        ErrorMessage.INVALID_FORMAT_OF_SPORTS_FIELD.rawValue -> UpdateUserError.InvalidSportsFieldFormat()
                                                        ErrorMessage.INVALID_WEIGHTS_FORMAT.rawValue -> UpdateUserError.InvalidWeightsFormat()
                                                        ErrorMessage.INVALID_BIRTHDATE_FORMAT.rawValue -> UpdateUserError.InvalidBirthDate()
                                                        ErrorMessage.NOT_ENOUGH_PERMISSIONS_TO_UPDATE_OTHER_USER.rawValue -> UpdateUserError.NotEnoughPermissionsToUpdateOtherUser()
                                                        else -> null
                                                    }
                                                    // A message not covered by the table still reaches
                                                    // the caller, as InvalidResponse with the message
                                                    // text attached.
                                                    if (mappedError != null) {
                                                        callback(Result.failure(mappedError))
                                                    } else {
                                                        callback(
                                                            Result.failure(
                                                                NetworkServiceError.InvalidResponse(
                                                                    code,
                                                                    message,
                                                                    errorJson,
                                                                    errorMessage
                                                                )
                                                            )
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Transport failures that never produce an HTTP response are split
                                // here: unresolved host, socket timeout, and everything else as a
                                // generic Failure.
                                override fun onFailure(call: Call<UserDto>, t: Throwable) {
                                    val mapped = when (t) {
                                        is UnknownHostException -> NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(cause = t))
                                        is SocketTimeoutException -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(cause = t))
                                        else -> NetworkServiceError.Failure(t)
                                    }
                                    callback(Result.failure(mapped))
                                }
                            })
                        }
                    }
                }
                // The call is stored whichever branch ran, including the offline path where it was
                // never enqueued.
                callRef.element = call
            } catch (e: Throwable) {
                // Any exception during setup (injection, building the call or the network check)
                // is reported to the caller first and then recorded.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }.onFailure {
            // The new token is never registered on this path, and the caller receives the error
            // that triggered the refresh.
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
