/*
 * Finishes creating a user once a token refresh returns, acting as the handler that receives the
 * refreshed token result. On success it registers a supplier for the new token and builds the
 * create-user call with a bearer header. It then checks device connectivity and backend
 * availability before enqueuing that call. The HTTP outcome or transport failure is mapped onto
 * typed errors passed to the stored callback. If the refresh failed, the error given at
 * construction is reported instead.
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
import fit.vitruve.vitruve.data.models.errors.CreateUserError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.NewVitruveUserDto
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
 * Implements the function type (Result<String>) -> Unit, so an instance can be passed wherever a
 * token-result handler is expected. error is the failure reported when the refresh itself fails,
 * and callRef receives the built call.
 */
class CreateUserAfterTokenRefresh(
    private val callback: (Result<UserDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<UserDto>?>,
    private val error : Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val user : NewVitruveUserDto
) : (Result<String>) -> Unit  {
    override fun invoke(tokenResult: Result<String>) {
        // Only a successful refresh issues the request; the failure path is handled separately at
        // the end. A Result is either success or failure, so exactly one of the two blocks runs.
        if(tokenResult.isSuccess) {
            try {
                val newToken = tokenResult.getOrThrow()
                // The supplier wrapping newToken is registered under the FirebaseToken key before
                // the request is built.
                registerSingleton(FirebaseToken::class, NewFirebaseTokenSupplier(newToken))
                // This only creates the call. It is sent only through enqueue below, and only if
                // both availability checks pass.
                val call = repository.userServiceDataSource.createUser(BearerToken(newToken).toString(), user)

                val networkUtils = NetworkUtils();

                // Check the device's network connectivity
                if (!networkUtils.isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {

                    // Check if the backend server is reachable
                    val availabilityRepo = getInjected(AvailabilityRepository::class)
                    availabilityRepo.isAvailable { isAvailable ->
                        // If backend is offline, return error
                        if (!isAvailable) {
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                            return@isAvailable
                        }

                        call.enqueue(object : Callback<UserDto> {
                            override fun onResponse(call: Call<UserDto>, response: Response<UserDto>) {
                                // The raw status code is used for every branch, so a successful
                                // response with a null body falls through to error parsing.
                                val statusCode = response.raw().code
                                val body: UserDto? = if (response.isSuccessful) response.body() else null

                                // Handle success
                                if (body != null && statusCode in 200..299) {
                                    callback(Result.success(body))
                                    return
                                }

                                // Handle unauthorized status codes
                                if (statusCode == 401) {
                                    val authenticationError = AuthenticationError.Unauthorized
                                    callback(Result.failure(authenticationError))
                                    return
                                }

                                // Handle timeout
                                if (statusCode == 408) {
                                    val authenticationError = NetworkServiceError.ConnectionError(
                                        ConnectionFailure.Timeout(null)
                                    )
                                    callback(Result.failure(authenticationError))
                                    return
                                }

                                // Get the error message
                                val errorBody = response.errorBody()?.string()
                                var errorJson: JsonElement? = null
                                var errorMessage: String? = null
                                // Any failure here is recorded and leaves errorMessage null. This
                                // includes unparseable text or a JSON value that is not an object.
                                // errorJson is reset so a non-object value is not passed on.
                                try {
                                    errorJson = JsonParser.parseString(errorBody)
                                    // The safe calls turn a missing "message" field into null
                                    // instead of throwing.
                                    errorMessage = errorJson?.asJsonObject?.get("message")?.asString
                                } catch (e: Throwable) {
                                    Firebase.crashlytics.recordException(e)
                                    errorJson = null
                                }

                                // Handle server errors (5xx)
                                if (statusCode in 500..599) {
                                    val serverError = NetworkServiceError.ServerError(errorBody, errorMessage)
                                    callback(Result.failure(serverError))
                                    return
                                }

                                // Handle invalid response
                                if (errorMessage == null) {
                                    val invalidResponse = NetworkServiceError.InvalidResponse(statusCode, errorBody, errorJson, null)
                                    callback(Result.failure(invalidResponse))
                                    return
                                }

                                // Return an unauthorized error if the error message starts with 'UNAUTHORIZED'
                                if (errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                    val authenticationError = AuthenticationError.Unauthorized
                                    callback(Result.failure(authenticationError))
                                    return
                                }

                                // Return a user-specific error
                                val createUserError: CreateUserError? = when (errorMessage.uppercase()) {
                                    ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> CreateUserError.MissingMandatoryFields()
                                    ErrorMessage.INVALID_FORMAT_OF_SPORTS_FIELD.rawValue -> CreateUserError.InvalidSportsFieldFormat()
                                    ErrorMessage.INVALID_NAME_LENGTH.rawValue -> CreateUserError.InvalidNameLength()
                                    ErrorMessage.INVALID_LAST_NAME_LENGTH.rawValue -> CreateUserError.InvalidLastNameLength()
                                    ErrorMessage.INVALID_HEIGHT.rawValue -> CreateUserError.InvalidHeightValue()
                                    ErrorMessage.INVALID_WEIGHTS_FORMAT.rawValue -> CreateUserError.InvalidWeightsFormat()
                                    ErrorMessage.INVALID_BIRTHDATE_FORMAT.rawValue -> CreateUserError.InvalidBirthDate()
                                    ErrorMessage.INVALID_REGISTERED_FORMAT.rawValue -> CreateUserError.InvalidRegisteredFieldFormat()
                                    else -> null
                                }

                                if (createUserError != null) {
                                    callback(Result.failure(createUserError))
                                    return;
                                }

                                // Return the message as an invalid response if no errors matched
                                val invalidResponse = NetworkServiceError.InvalidResponse(statusCode, errorBody, errorJson, errorMessage)
                                callback(Result.failure(invalidResponse))
                                return
                            }

                            // Transport failures with no HTTP response: host resolution and socket
                            // timeouts get specific connection errors, and anything else is
                            // wrapped as a generic failure.
                            override fun onFailure(call: Call<UserDto>, t: Throwable) {
                                if (t is UnknownHostException) {
                                    val connectionError = ConnectionFailure.CannotResolveHost(t)
                                    callback(Result.failure(NetworkServiceError.ConnectionError(connectionError)))
                                } else if (t is SocketTimeoutException) {
                                    val connectionError = ConnectionFailure.Timeout(t)
                                    callback(Result.failure(NetworkServiceError.ConnectionError(connectionError)))
                                } else {
                                    callback(Result.failure(NetworkServiceError.Failure(t)))
                                }
                            }
                        })
                    }
                }
                // The call is stored whether or not the connectivity checks later allow it to be
                // sent.
                callRef.element = call;
            } catch (e: Throwable) {
                // Anything thrown while registering, building the call or starting the checks is
                // reported as a generic failure and recorded.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // A refresh failure reports the error passed at construction, not the refresh exception,
        // after logging.
        if (tokenResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
