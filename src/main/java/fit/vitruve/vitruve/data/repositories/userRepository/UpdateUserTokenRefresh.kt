/*
 * Retries a user update after forcing a Firebase token refresh and reports the outcome through a
 * single Result callback. Control runs from the refresh callback to registering the new token and
 * building the Retrofit call. It then goes through a local network check and an asynchronous
 * server availability check, and only after both succeed is the request enqueued. Responses are
 * mapped by status code and, for other errors, by the JSON "message" field of the error body into
 * AuthenticationError, UpdateUserError or NetworkServiceError values. If the refresh fails, the
 * caller's earlier error is passed back unchanged.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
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

/**
 * error is the failure of the earlier attempt and is what the callback receives when the refresh
 * fails; updatedFields is sent unchanged as the request's fields.
 */
internal fun DefaultUserRepository.updateUser(
    token: String,
    updatedFields: MutableMap<String, Any>,
    error: Throwable,
    callback: (Result<UserDto>) -> Unit
) {
    // Ref.ObjectRef gives the refresh lambda a mutable holder it can assign the built call to.
    val call = Ref.ObjectRef<Call<UserDto>>()
    try {
        // Everything below runs inside the refresh callback, so the outcome reaches the caller
        // from there rather than from this function's return.
        getInjected(FirebaseAuthenticationDataSource::class).refreshToken(true) {
            if (it.isSuccess) {
                try {
                    // getOrThrow cannot throw here because isSuccess was checked; the surrounding
                    // try still catches failures from registration, call building and the
                    // availability lookup.
                    val refreshedToken = it.getOrThrow()
                    // Registers a factory so that later lookups of FirebaseToken return the
                    // refreshed value. The request below sends the refreshed value too.
                    registerSingleton(
                        FirebaseToken::class,
                        FirebaseTokenFromString(
                            refreshedToken
                        )
                    )
                    // Building the call does not send it; nothing goes over the network until
                    // enqueue, so each early exit below leaves this call unsent.
                    val updateCall = this.userServiceDataSource.updateUser(
                        BearerToken(refreshedToken).toString(),
                        updatedFields = updatedFields
                    )
                    // Check if the network is available
                    val networkUtils = NetworkUtils()
                    // The local check runs first, so with no connectivity the server probe is
                    // skipped and the caller gets NetworkUnavailable.
                    if (!networkUtils.isNetworkAvailable()) {
                        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                    } else {
                        // Check if the server is available
                        val availabilityRepository =
                            getInjected<AvailabilityRepository>(AvailabilityRepository::class)
                        // The availability answer arrives in a callback, and the request is
                        // enqueued only from inside it.
                        availabilityRepository.isAvailable { isAvailable ->
                            if (!isAvailable) {
                                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                                // This return leaves only the availability lambda, so updateCall
                                // is never enqueued.
                                return@isAvailable
                            }

                            // If both network and server are available, proceed with the request
                            updateCall.enqueue(object : retrofit2.Callback<fit.vitruve.vitruve.data.models.user.UserDto> {
                                override fun onResponse(call: retrofit2.Call<fit.vitruve.vitruve.data.models.user.UserDto>, response: retrofit2.Response<fit.vitruve.vitruve.data.models.user.UserDto>) {
                                    // The status comes from the raw response, and the body is read
                                    // only for 2xx responses, because Retrofit's body() is null
                                    // for unsuccessful ones.
                                    val statusCode = response.raw().code
                                    val bodyOrNull = if (response.isSuccessful) response.body() else null

                                    if (
                                        Unit::class == fit.vitruve.vitruve.data.models.user.UserDto::class &&
                                        statusCode in 200..<300
                                    ) {
                                        @Suppress("UNCHECKED_CAST")
                                        callback(Result.success(Unit as UserDto))
                                        return
                                    }
                                    // A 2xx response with a null body does not succeed here; it is
                                    // neither 401 nor 408, so it continues into the error-body
                                    // handling below.
                                    if (bodyOrNull is fit.vitruve.vitruve.data.models.user.UserDto && statusCode in 200..<300) {
                                        callback(Result.success(bodyOrNull))
                                    } else if (statusCode == 401) {
                                        callback(Result.failure(AuthenticationError.Unauthorized))
                                    } else if (statusCode == 408) {
                                        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                                    } else {
                                        // string() consumes the error body stream, so it is read
                                        // once and the same text is reused for parsing and for the
                                        // error values.
                                        val errorBodyOrNull = response.errorBody()?.string()
                                        // Yields the parsed JSON paired with its "message" string,
                                        // e.g. a body {"message":"x"} gives the message "x". A
                                        // body that is not a JSON object makes the pair null to
                                        // null and is recorded in Crashlytics.
                                        val parsedError = try {
                                            val parsedError = JsonParser.parseString(errorBodyOrNull)
                                            val message =
                                                parsedError?.asJsonObject?.get("message")?.asString
                                            parsedError to message
                                        } catch (exception: Throwable) {
                                            Firebase.crashlytics.recordException(exception)
                                            null to null
                                        }
                                        // Any 5xx becomes ServerError whether or not a message was
                                        // found; only other statuses, such as 400 or 403, go on to
                                        // message matching.
                                        if (statusCode in 500..<600) {
                                            callback(Result.failure(NetworkServiceError.ServerError(errorBodyOrNull, parsedError.second)))
                                            return
                                        }
                                        val errorMessage = parsedError.second
                                        // Without a message nothing can be matched, so the error
                                        // keeps the status, the raw body and the parsed JSON with
                                        // a null message.
                                        if (errorMessage == null) {
                                            val networkServiceError = NetworkServiceError.InvalidResponse(
                                                statusCode,
                                                errorBodyOrNull,
                                                parsedError.first,
                                                null
                                            )
                                            callback(Result.failure(networkServiceError))
                                            return
                                        }
                                        // Only the unauthorized case is a prefix match with both
                                        // sides upper-cased, so a message with extra detail after
                                        // that text still maps to Unauthorized. The other cases
                                        // compare the upper-cased message for equality with
                                        // rawValue as written.
                                        val errorType: UpdateUserError? = when {
                                            errorMessage.uppercase()
                                                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                                // This return exits onResponse from inside the when,
                                                // so errorType is never assigned on this path.
                                                callback(Result.failure(AuthenticationError.Unauthorized))
                                                return
                                            }

                                            errorMessage.uppercase() == ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue ->
                                                UpdateUserError.MissingMandatoryFields()

                                            errorMessage.uppercase() == ErrorMessage.MANDATORY_FIELDS_CANNOT_BE_NULL.rawValue ->
                                                UpdateUserError.MandatoryFieldsCannotBeNull()

                                            errorMessage.uppercase() == ErrorMessage.INVALID_NAME_LENGTH.rawValue -> UpdateUserError.InvalidNameLength()
                                            errorMessage.uppercase() == ErrorMessage.INVALID_LAST_NAME_LENGTH.rawValue -> UpdateUserError.InvalidLastNameLength()
                                            errorMessage.uppercase() == ErrorMessage.INVALID_HEIGHT.rawValue -> UpdateUserError.InvalidHeightValue()
                                            errorMessage.uppercase() == ErrorMessage.INVALID_FORMAT_OF_SPORTS_FIELD.rawValue ->
                                                UpdateUserError.InvalidSportsFieldFormat()

                                            errorMessage.uppercase() == ErrorMessage.INVALID_WEIGHTS_FORMAT.rawValue ->
                                                UpdateUserError.InvalidWeightsFormat()

                                            errorMessage.uppercase() == ErrorMessage.INVALID_BIRTHDATE_FORMAT.rawValue ->
                                                UpdateUserError.InvalidBirthDate()

                                            errorMessage.uppercase() ==
                                                    ErrorMessage.NOT_ENOUGH_PERMISSIONS_TO_UPDATE_OTHER_USER.rawValue ->
                                                UpdateUserError.NotEnoughPermissionsToUpdateOtherUser()

                                            else -> null
                                        }
                                        // A recognised message is reported as its specific
                                        // UpdateUserError.
                                        if (errorType != null) {
                                            callback(Result.failure(errorType))
                                            return
                                        }
                                        // An unrecognised message still reaches the caller,
                                        // together with the status, raw body and parsed JSON,
                                        // through InvalidResponse.
                                        val networkServiceError = NetworkServiceError.InvalidResponse(
                                            statusCode,
                                            errorBodyOrNull,
                                            parsedError.first,
                                            errorMessage
                                        )
                                        callback(Result.failure(networkServiceError))
                                    }
                                }

                                // onFailure handles calls that produced no HTTP response.
                                // UnknownHostException and SocketTimeoutException get specific
                                // ConnectionFailure values, and every other throwable is wrapped
                                // in Failure.
                                override fun onFailure(call: retrofit2.Call<fit.vitruve.vitruve.data.models.user.UserDto>, t: Throwable) {
                                    when (t) {
                                        // Host could not be resolved
                                        is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
                                        // In case of a timeout
                                        is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
                                        else -> {
                                            val networkServiceError = NetworkServiceError.Failure(t)

                                            callback(Result.failure(networkServiceError))
                                        }
                                    }
                                }
                            })
                        }
                    }
                    call.element = updateCall
                }
                catch (exception: Throwable) {
                    // This only catches exceptions thrown while this block runs; the response
                    // callbacks run later from enqueue and are outside this try.
                    callback(Result.failure(NetworkServiceError.Failure(exception)))
                    Firebase.crashlytics.recordException(exception)
                }
            }
            // This check also runs after the success branch, but a successful Result has no
            // exception, so only a failed refresh reaches this callback.
            if (it.exceptionOrNull() != null) {
                Log.e("retrofit", "Could not refresh token")
                // The original request error is reported, not the refresh failure
                callback(Result.failure(error))
            }
        }
    }
    catch (exception: Throwable) {
        // Catches exceptions thrown synchronously by the injection lookup or by refreshToken
        // itself, before any refresh result arrives.
        callback(Result.failure(NetworkServiceError.Failure(exception)))
        Firebase.crashlytics.recordException(exception)
    }
}
