/*
 * Finishes a user update after a session token refresh. On success it stores the new token, builds
 * a retry request carrying it, checks the device network and then backend availability, and
 * enqueues the retry. The HTTP response or transport failure is turned into a Result for the
 * caller's callback. On refresh failure the caller gets back the error that caused the refresh.
 * The retry call is written into the shared callRef, and JSON parse failures and setup exceptions
 * are sent to Crashlytics.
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
 * Receives the result of a token refresh.
 * If the token refresh succeeds, a new request is enqueued to retry the user update.
 * If the token refresh fails, the original error is propagated to the callback.
 *
 * ### Flow
 * 1. Registers the refreshed [FirebaseToken].
 * 2. Checks network and backend availability, then enqueues a new user update request.
 * 3. If the refresh fails or an error is thrown, invokes the callback with a
 *    failure result containing the error.
 *
 * ### Error Handling
 * - Handles [UnknownHostException] and [SocketTimeoutException] for network connectivity issues.
 * - Maps backend error messages to [UpdateUserError] values.
 * - Reports unhandled errors to Firebase Crashlytics.
 *
 * @property callback Callback to notify the result of the user update request.
 * @property callRef A mutable reference holding the [Call] object of the retried request.
 * @property error The original error that triggered the token refresh attempt.
 * @property repository The [DefaultUserRepository] that issues the request.
 * @property token The session token that authorized the first user update request.
 * @property updatedFields A map of fields and their updated values.
 *
 * @see FirebaseToken
 */
class UpdateUserTokenHandler(
    private val callback: (Result<UserDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<UserDto>?>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val updatedFields: Map<String, Any>
) : (Result<String>) -> Unit {

    /**
     * The refresh result carries the new raw token string; only one of the onSuccess and onFailure
     * branches below runs for a given Result.
     */
    override fun invoke(result: Result<String>) {
        result.onSuccess { firebaseToken ->
            try {
                // The refreshed token is registered before the retry is built, so later lookups of
                // FirebaseToken see the new value. The retry itself is authorized with
                // firebaseToken.
                registerSingleton(FirebaseToken::class) { FirebaseToken(firebaseToken) }

                // The retry is built with the new token wrapped as a bearer header, not the stored
                // token property, and with the same updatedFields map as the first request.
                val retryCall = repository.userServiceDataSource.updateUser(
                    BearerToken(firebaseToken).toString(),
                    updatedFields
                )
                // The device network is checked first; without it the callback gets
                // NetworkUnavailable and no backend check or request is made.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    // The backend check is asynchronous, so the retry is enqueued only later from
                    // its lambda, after callRef has already been set below.
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    availabilityRepository.isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable
                                    )
                                )
                            )
                            // The retry is never enqueued when the backend is unreachable, so the
                            // callback gets only the BackendServerUnreachable failure.
                            return@isAvailable
                        }
                        retryCall.enqueue(object : Callback<UserDto> {
                            override fun onResponse(call: Call<UserDto>, response: Response<UserDto>) {
                                // The status code is read from the raw response so that it is
                                // available even when no typed body was parsed.
                                val res = response.raw()
                                val responseCode = res.code
                                // The typed body is used only for a successful (2xx) response; any
                                // other response maps to null here and is then classified by
                                // status code.
                                val result: Result<UserDto> = (if (response.isSuccessful) response.body() else null).let { body ->
                                    val result = (UserDto::class == Unit::class && responseCode in 200..299)
                                    return@let when  {
                                        result -> {
                                            @Suppress("UNCHECKED_CAST")
                                            Result.success(Unit as UserDto)
                                        }
                                        // A 2xx response with a null body also lands here, for
                                        // example a 204. It is not 401 or 408, so it goes through
                                        // the error-body parsing and ends up as
                                        // InvalidResponse(204, ...) unless the message matches a
                                        // known case.
                                        body == null || responseCode !in (200..299) -> {
                                            when (responseCode) {
                                                // A 401 on the retry is reported as Unauthorized
                                                // directly; this handler does not start another
                                                // refresh.
                                                401 -> Result.failure(AuthenticationError.Unauthorized)
                                                408 -> Result.failure(
                                                    NetworkServiceError.ConnectionError(
                                                        ConnectionFailure.Timeout(null)
                                                    )
                                                )
                                                else -> {
                                                    // The error body is read into a string once, and the
                                                    // same string is used both for parsing and for the
                                                    // error values built below.
                                                    val errorBody = response.errorBody()?.string()
                                                    var errorJson: JsonElement? = null
                                                    var backendErrorMessage: String? = null
                                                    // Parsing can fail at two points: the body may not
                                                    // be valid JSON, or it may parse to a non-object.
                                                    // For example, "[1]" parses, but asJsonObject
                                                    // throws, after errorJson was already set.
                                                    runCatching {
                                                        errorJson = JsonParser.parseString(errorBody)
                                                        backendErrorMessage = errorJson
                                                            ?.asJsonObject
                                                            ?.get("message")
                                                            ?.asString
                                                    }.getOrElse {
                                                        Firebase.crashlytics.recordException(it)
                                                        // Both values are reset so that a partly parsed
                                                        // result, like the array in the example above, is
                                                        // not passed on in InvalidResponse.
                                                        errorJson = null
                                                        backendErrorMessage = null
                                                    }
                                                    when {
                                                        // The 5xx range is checked before the message text,
                                                        // so a 500 whose message starts with the
                                                        // unauthorized text is still a ServerError.
                                                        responseCode in 500..599 -> Result.failure(
                                                            NetworkServiceError.ServerError(
                                                                errorBody,
                                                                backendErrorMessage
                                                            )
                                                        )
                                                        // The check is a case-insensitive prefix match,
                                                        // since both sides are uppercased. Any message that
                                                        // begins with the unauthorized text counts, whatever
                                                        // follows it.
                                                        backendErrorMessage != null &&
                                                            backendErrorMessage!!
                                                            .uppercase()
                                                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> Result.failure(
                                                                AuthenticationError.Unauthorized
                                                            )
                                                        else -> {
                                                            // Unlike the prefix check above, each of these is an
                                                            // exact match of the uppercased message against the
                                                            // rawValue as stored. The first match picks the
                                                            // UpdateUserError, and a null message matches none
                                                            // of them.
                                                            val message: Result<UserDto>? = when {
                                                                backendErrorMessage?.uppercase() ==
                                                                ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue ->
                                                                    Result.failure(UpdateUserError.MissingMandatoryFields())
                                                                backendErrorMessage?.uppercase() ==
                                                                ErrorMessage.MANDATORY_FIELDS_CANNOT_BE_NULL.rawValue ->
                                                                    Result.failure(UpdateUserError.MandatoryFieldsCannotBeNull())
                                                                backendErrorMessage?.uppercase() ==
                                                                ErrorMessage.INVALID_NAME_LENGTH.rawValue ->
                                                                    Result.failure(UpdateUserError.InvalidNameLength())
                                                                backendErrorMessage?.uppercase() ==
                                                                ErrorMessage.INVALID_LAST_NAME_LENGTH.rawValue ->
                                                                    Result.failure(UpdateUserError.InvalidLastNameLength())
                                                                backendErrorMessage?.uppercase() ==
                                                                ErrorMessage.INVALID_HEIGHT.rawValue ->
                                                                    Result.failure(UpdateUserError.InvalidHeightValue())
                                                                backendErrorMessage?.uppercase() ==
                                                                ErrorMessage.INVALID_FORMAT_OF_SPORTS_FIELD.rawValue ->
                                                                    Result.failure(UpdateUserError.InvalidSportsFieldFormat())
                                                                backendErrorMessage?.uppercase() ==
                                                                ErrorMessage.INVALID_WEIGHTS_FORMAT.rawValue ->
                                                                    Result.failure(UpdateUserError.InvalidWeightsFormat())
                                                                backendErrorMessage?.uppercase() ==
                                                                ErrorMessage.INVALID_BIRTHDATE_FORMAT.rawValue ->
                                                                    Result.failure(UpdateUserError.InvalidBirthDate())
                                                                backendErrorMessage?.uppercase() ==
                                                                ErrorMessage.NOT_ENOUGH_PERMISSIONS_TO_UPDATE_OTHER_USER.rawValue ->
                                                                    Result.failure(UpdateUserError.NotEnoughPermissionsToUpdateOtherUser())
                                                                else -> null
                                                            }
                                                            // An error with no recognised message falls back to
                                                            // InvalidResponse, which keeps the code, raw body,
                                                            // parsed JSON and message for the caller.
                                                            message ?: Result.failure(
                                                                NetworkServiceError.InvalidResponse(
                                                                    responseCode,
                                                                    errorBody,
                                                                    errorJson,
                                                                    backendErrorMessage
                                                                )
                                                            )
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        else -> Result.success(body)
                                    }
                                }
                                // Every branch of the mapping above yields a Result, so each
                                // response reaches the callback once from here.
                                callback(result)
                            }
                            // Transport failures with no HTTP response are split by exception
                            // type. DNS failure and socket timeout become specific connection
                            // errors, and anything else is wrapped in Failure with its cause.
                            override fun onFailure(call: Call<UserDto>, t: Throwable) {
                                val result = when (t) {
                                    is UnknownHostException -> Result.failure(
                                        NetworkServiceError.ConnectionError(
                                            ConnectionFailure.CannotResolveHost(t)
                                        )
                                    )
                                    is SocketTimeoutException -> Result.failure(
                                        NetworkServiceError.ConnectionError(
                                            ConnectionFailure.Timeout(t)
                                        )
                                    )
                                    else -> Result.failure<UserDto>(NetworkServiceError.Failure(t))
                                }
                                callback(result)
                            }
                        })
                    }
                }
                // The shared reference is pointed at the retry so that its holder reaches the new
                // call rather than the first one. This happens even on the paths where the retry
                // is never enqueued.
                callRef.element = retryCall
            } catch (e: Throwable) {
                // This catches exceptions thrown while the retry is being set up, such as from
                // registering the token or building the request. The exception is passed to the
                // callback as Failure and also recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The original error that triggered the refresh is reported, not the refresh failure
            // itself, so the caller sees why the refresh was attempted.
            callback(Result.failure(error))
        }
    }
}
