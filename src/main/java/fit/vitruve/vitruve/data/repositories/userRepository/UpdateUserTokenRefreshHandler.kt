/*
 * Runs once a Firebase token refresh finishes and then retries a user update with the new token.
 * On success it registers the token, builds the update request and checks device connectivity and
 * then backend availability before enqueueing the request. The Retrofit response or transport
 * failure is turned into a Result for callback, mapping status codes and server error messages
 * onto the app's error types. When the refresh itself failed, the error given at construction is
 * reported instead. callRef receives the built call, so code holding that reference can reach it.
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
 * Implements the function type (Result<String>) -> Unit so an instance can be passed directly as
 * the refresh callback. error is the failure that led to the refresh, and token and updatedFields
 * describe the update being retried.
 */
class UpdateUserTokenRefreshHandler(
    private val callback: (Result<UserDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<UserDto>>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val updatedFields: Map<String, Any?>,
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            // getOrThrow cannot throw here because isSuccess was checked just above.
            val firebaseToken = result.getOrThrow()
            try {
                // The fresh token is registered as the FirebaseToken singleton before the request
                // is built, so later getInjected lookups see the new token.
                registerSingleton<FirebaseToken> { FirebaseToken(firebaseToken) }
                // Building the call does not send anything; the request only goes out at enqueue
                // below. The header value is taken from BearerToken's toString.
                val call = repository.userServiceDataSource.updateUser(
                    BearerToken(firebaseToken).toString(),
                    updatedFields = updatedFields,
                )
                // When the device is offline the call is still built and stored in callRef, but it
                // is never enqueued.
                val isConnected = NetworkUtils().isNetworkAvailable()
                if (!isConnected) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    // Backend availability is checked only after local connectivity is confirmed,
                    // and the request is enqueued only when this check reports true.
                    getInjected<AvailabilityRepository>().isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                            return@isAvailable
                        }
                        call.enqueue(object : Callback<UserDto> {
                            override fun onResponse(
                                call: Call<UserDto>,
                                response: Response<UserDto>
                            ) {
                                // The status code comes from the raw response. The body is read
                                // only for successful responses, so an error response leaves
                                // successScheme null and takes the error branch.
                                val statusCode = response.raw().code
                                val successScheme = if (response.isSuccessful) response.body() else null
                                if (UserDto::class.java == Unit::class.java) {
                                    if (statusCode in 200..299) {
                                        callback(Result.success(Unit as UserDto))
                                        return
                                    }
                                }
                                // A 2xx response with a null body does not count as success. It
                                // goes through the error handling below, where it ends as
                                // InvalidResponse unless the error body has a message.
                                if (successScheme != null && statusCode in 200..299) {
                                    callback(Result.success(successScheme))
                                    return
                                } else {
                                    // 401 and 408 are mapped before the error body is read, so
                                    // their bodies are never parsed.
                                    when (statusCode) {
                                        401 -> return callback(Result.failure(AuthenticationError.Unauthorized))
                                        408 -> return callback(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.Timeout(null)
                                                )
                                            )
                                        )
                                    }
                                    // The raw error text and the parsed element are both kept so
                                    // they can be attached to the reported error.
                                    val data = response.errorBody()?.string()
                                    var elem: JsonElement? = null
                                    // Any parse problem is recorded in Crashlytics and leaves both
                                    // elem and errorMessage null. A body such as {"error":"x"}
                                    // parses without a "message" key, so elem is kept but
                                    // errorMessage is null.
                                    val errorMessage = try {
                                        elem = JsonParser.parseString(data)
                                        elem?.asJsonObject?.get("message")?.asString
                                    } catch (e: Throwable) {
                                        Firebase.crashlytics.recordException(e)
                                        elem = null
                                        null
                                    }
                                    // Every 5xx becomes a ServerError whatever its message,
                                    // carrying the raw text and any message found.
                                    if (statusCode in 500..599) {
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.ServerError(
                                                    data,
                                                    errorMessage
                                                )
                                            )
                                        )
                                        return
                                    }
                                    // A non-5xx error without a readable message becomes
                                    // InvalidResponse with a null message but with the parsed
                                    // element, if any.
                                    if (errorMessage == null) {
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.InvalidResponse(
                                                    statusCode,
                                                    data,
                                                    elem,
                                                    null
                                                )
                                            )
                                        )
                                        return
                                    }
                                    // This is a case-insensitive prefix test, so a message that
                                    // starts with the unauthorized text and carries extra detail
                                    // after it still maps to Unauthorized.
                                    if (errorMessage.uppercase()
                                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                                    ) {
                                        callback(Result.failure(AuthenticationError.Unauthorized))
                                        return
                                    }
                                    // The uppercased message must equal a rawValue exactly;
                                    // anything that matches no rawValue gives null and reaches the
                                    // generic fallback.
                                    val knownError = when (errorMessage.uppercase()) {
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
                                    if (knownError != null) {
                                        callback(Result.failure(knownError))
                                        return
                                    }
                                    // The fallback keeps the status, raw body, parsed element and
                                    // message, so nothing from the response is dropped.
                                    return callback(
                                        Result.failure(
                                            NetworkServiceError.InvalidResponse(
                                                statusCode,
                                                data,
                                                elem,
                                                errorMessage
                                            )
                                        )
                                    )
                                }
                            }

                            override fun onFailure(
                                call: Call<UserDto>,
                                t: Throwable
                            ) {
                                // Failed host lookups and socket timeouts become typed connection
                                // errors; every other transport failure is wrapped in Failure.
                                if (t is UnknownHostException) {
                                    callback(
                                        Result.failure(
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.CannotResolveHost(t)
                                            )
                                        )
                                    )
                                    return
                                } else if (t is SocketTimeoutException) {
                                    callback(
                                        Result.failure(
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.Timeout(t)
                                            )
                                        )
                                    )
                                    return
                                }
                                callback(Result.failure(NetworkServiceError.Failure(t)))
                            }
                        })
                    }
                }
                // The call is stored as soon as setup finishes, without waiting for the
                // availability check or the enqueue. The holder of callRef therefore gets the call
                // even on the paths where it is never sent.
                callRef.element = call
                return
            } catch (e: Throwable) {
                // An exception thrown while registering the token, building the call or starting
                // the checks goes to callback and is then recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
                return
            }
        }
        // When the refresh failed, its own exception is only logged as a fixed message. The caller
        // receives the error that was passed at construction.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
