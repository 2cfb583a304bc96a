/*
 * Continues a user deletion once an attempt to refresh the auth token has finished, and reports
 * the outcome through one Result<Unit> callback. When the refresh succeeds, it registers the new
 * token and builds the delete call with a bearer header. It then checks the local network and
 * afterwards backend availability, and only then enqueues the call. The Retrofit response is
 * mapped to success or to a typed error by status and message tests run in a fixed order. When the
 * refresh fails, the error given at construction is passed on instead, and the built call is
 * published through callRef.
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
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import kotlin.Result
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Same refresh continuation as DeleteUserRefreshedTokenHandler, with the availability check and the
 * response mapping written inline.
 */
class DeleteUserInlineTokenHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String
) : (Result<String>) -> Unit {

    /**
     * Exactly one of the two top-level branches runs, because a Result is either a success or a
     * failure.
     */
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrNull() as String
            try {
                // Registers a FirebaseToken factory built from the refreshed token before the
                // delete call is created.
                registerSingleton<FirebaseToken> { FirebaseToken(newToken) }

                // The call is only created here, not sent; it is sent at the enqueue below, and
                // only if both the network and the availability checks pass.
                val call = repository.userServiceDataSource.deleteUser(
                    BearerToken(newToken).toString()
                )

                val networkUtils = NetworkUtils()
                // Without local network the call is never enqueued and the caller gets
                // NetworkUnavailable, but the unsent call is still stored in callRef below.
                if (!networkUtils.isNetworkAvailable()) {
                    val error =
                        NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    this@DeleteUserInlineTokenHandler.callback(Result.failure(error))
                } else {
                    val availabilityRepository = getInjected<AvailabilityRepository>()
                    availabilityRepository.isAvailable { isAvailable ->
                        if (!isAvailable) {
                            val error =
                                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                            this@DeleteUserInlineTokenHandler.callback(Result.failure(error))
                        } else {
                            // Retrofit runs onResponse or onFailure asynchronously, so exceptions
                            // thrown inside them are not caught by the try around this block.
                            call.enqueue(object : Callback<Unit> {
                                override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                                    // The status comes from the raw OkHttp response; the tests
                                    // below run in the order 2xx, 401, 408, then the body-based
                                    // cases, and the first match returns.
                                    val httpStatus = response.raw().code

                                    val data = if (response.isSuccessful) response.body() else null

                                    // Because cls is set to Unit::class, every status from 200 to
                                    // 299 returns success at the first test, whatever the body
                                    // holds.
                                    val cls = Unit::class
                                    val isRequestCallSuccess = httpStatus in 200..299
                                    if (cls == Unit::class && isRequestCallSuccess) {
                                        this@DeleteUserInlineTokenHandler.callback(Result.success(Unit))
                                        return
                                    } else if (data != null && isRequestCallSuccess) {
                                        this@DeleteUserInlineTokenHandler.callback(Result.success(data))
                                        return
                                    }

                                    // Both 401 and 408 are decided from the status alone, before
                                    // the error body is read or parsed.
                                    if (httpStatus == 401) {
                                        this@DeleteUserInlineTokenHandler.callback(
                                            Result.failure<Unit>(
                                                AuthenticationError.Unauthorized
                                            )
                                        )
                                        return
                                    }

                                    // An HTTP 408 is reported as a timeout with no throwable,
                                    // unlike a socket timeout in onFailure, which carries the
                                    // exception.
                                    if (httpStatus == 408) {
                                        this@DeleteUserInlineTokenHandler.callback(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.Timeout(null),
                                                )
                                            )
                                        )
                                        return
                                    }

                                    // An OkHttp response body can be read only once, so it is read
                                    // into a string here and that string is used both for parsing
                                    // and in the error values; it is null when there is no error
                                    // body.
                                    val errorData = response.errorBody()?.string()

                                    var jsonObject: JsonElement? = null
                                    var errorMessage: String? =
                                        null

                                    // If the body is not valid JSON, its root is not an object, or
                                    // "message" cannot be read as a string, the exception is
                                    // recorded and errorMessage stays null. A parse failure also
                                    // resets jsonObject to null, so such responses reach the
                                    // null-message case unless the status is 5xx.
                                    try {
                                        jsonObject = JsonParser.parseString(errorData)
                                        errorMessage =
                                            jsonObject?.asJsonObject?.get("message")?.asString
                                    } catch (err: Throwable) {
                                        Firebase.crashlytics.recordException(err)
                                        jsonObject = null
                                    }

                                    // Treat 'ServerError' differently from other errors
                                    if (httpStatus in 500..599) {
                                        // Any 5xx becomes ServerError, carrying the raw body and
                                        // the parsed message, which may be null; for example, a
                                        // 503 with body {"message":"down"} yields errorMessage
                                        // "down".
                                        this@DeleteUserInlineTokenHandler.callback(
                                            Result.failure(
                                                NetworkServiceError.ServerError(
                                                    errorData,
                                                    errorMessage = errorMessage
                                                )
                                            )
                                        )
                                        return
                                    }

                                    // For example, a 404 whose JSON body has no "message" key
                                    // reaches this branch and yields InvalidResponse(404, body,
                                    // parsed JSON, null).
                                    if (errorMessage == null) {
                                        this@DeleteUserInlineTokenHandler.callback(
                                            Result.failure(
                                                NetworkServiceError.InvalidResponse(
                                                    httpStatus,
                                                    errorData,
                                                    jsonObject,
                                                    null,
                                                )
                                            )
                                        )
                                        return
                                    }

                                    // The prefix test upper-cases both sides, so any message that
                                    // starts with the UNAUTHORIZED raw value in any letter case,
                                    // followed by any further text, is treated like a 401.
                                    if (errorMessage.uppercase(Locale.ROOT)
                                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(
                                                Locale.ROOT
                                            ))
                                    ) {
                                        this@DeleteUserInlineTokenHandler.callback(
                                            Result.failure<Unit>(
                                                AuthenticationError.Unauthorized
                                            )
                                        )
                                        return
                                    }

                                    // This test upper-cases only the message, and the whole
                                    // message must equal the NO_DATA_IN_REALTIME_DB raw value, not
                                    // just a prefix of it.
                                    val error: Throwable? =
                                        if (errorMessage.uppercase(Locale.ROOT) == ErrorMessage.NO_DATA_IN_REALTIME_DB.rawValue) MigrationError.NoMigrationNeeded else null

                                    if (error != null) {
                                        this@DeleteUserInlineTokenHandler.callback(
                                            Result.failure(
                                                error
                                            )
                                        )
                                        return
                                    }

                                    // Every remaining status with a readable message, such as a
                                    // 400 or 403, ends here, keeping the status, raw body, parsed
                                    // JSON and message.
                                    this@DeleteUserInlineTokenHandler.callback(
                                        Result.failure(
                                            NetworkServiceError.InvalidResponse(
                                                httpStatus,
                                                errorData,
                                                jsonObject,
                                                errorMessage,
                                            )
                                        )
                                    )
                                }

                                // Transport failures that produced no HTTP response are split by
                                // exception type: an unresolved host, a socket timeout, and
                                // everything else as a generic Failure.
                                override fun onFailure(call: Call<Unit>, t: Throwable) {
                                    when (t) {
                                        is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(
                                                ConnectionFailure.CannotResolveHost(t)
                                            )
                                        ))
                                        is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(
                                                ConnectionFailure.Timeout(t)
                                            )
                                        ))
                                        else -> callback(Result.failure(NetworkServiceError.Failure(t)))
                                    }
                                }
                            })
                        }
                    }
                }
                // The call is stored after the checks have started, including when no network was
                // found and the call was never enqueued; it is not stored if anything above threw.
                callRef.element = call
            } catch (err: Throwable) {
                // Any exception while registering the token, building the call or starting the
                // checks is reported as NetworkServiceError.Failure and also recorded in
                // Crashlytics.
                this@DeleteUserInlineTokenHandler.callback(Result.failure(NetworkServiceError.Failure(err)))
                Firebase.crashlytics.recordException(err)
            }
        }
        // On a failed refresh, the refresh exception is only logged; the caller receives the error
        // passed in at construction, not the refresh failure.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
