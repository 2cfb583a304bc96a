/*
 * Retries registering an encoder device on the server once a token refresh has finished, and
 * reports the outcome through `callback`. An instance is handed in as the handler for the refresh
 * result. On success it registers the new token under `FirebaseToken` and builds the
 * `createDevice` call with a bearer header. It then checks the device network and the backend's
 * availability, and only after both pass does it enqueue the call. The response is mapped to a
 * `Result` using status codes and the JSON `message` field. The built call is written into the
 * shared `callRef`. If the refresh failed, the caller's original `error` is passed on instead.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.DeviceDataError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Takes the outcome of a token refresh. `error` is the failure that led to the refresh, and
 * `encoderEntity` is the payload sent again.
 */
class CreateDeviceAfterTokenRefresh (
    private val callback: (Result<EncoderEntity>) -> Unit, private val callRef: Ref.ObjectRef<Call<EncoderEntity>?>,
    private val error: Throwable, private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String, private val encoderEntity: EncoderEntity
    ) : (Result<String>) -> Unit {
    /**
     * `isSuccess` and `isFailure` are mutually exclusive, so exactly one of the two top-level
     * branches runs for any result.
     */
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            // This cannot throw, because the success branch was already checked.
            val newToken: String = result.getOrThrow()

            try {
                // The new token is registered before the request is built.
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))
                // The call is only created here, not executed. It exists before the network checks
                // so that `callRef` receives it even when no request is sent.
                val call: Call<EncoderEntity> =
                    repository.encoderAnalyticsDataSource.createDevice(BearerToken(newToken).toString(),
                        encoderEntity
                    )


                // With no network the caller gets `NetworkUnavailable` at once, and the call is
                // never enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        )
                    )
                } else {
                    val availabilityRepository: AvailabilityRepository = getInjected(AvailabilityRepository::class)
                    // The enqueue decision is made inside this availability callback, not in
                    // `invoke` itself.
                    availabilityRepository.isAvailable { isAvailable ->
                        if(!isAvailable){
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                                )
                            )
                            // This leaves only the lambda, so the request is skipped; `callRef`
                            // still holds the unsent call.
                            return@isAvailable
                        }

                        call.enqueue(object : Callback<EncoderEntity> {
                            override fun onResponse(
                                call: Call<EncoderEntity>,
                                response: Response<EncoderEntity>
                            ) {
                                val httpStatusCode = response.raw().code
                                // The body is read only for successful responses. A 2xx with no
                                // body therefore falls through to the error branches.
                                val body = if (response.isSuccessful) response.body() else null

                                // A Unit response type succeeds on any 2xx status
                                if (EncoderEntity::class.java == Unit::class.java && httpStatusCode in 200..299) {
                                    callback(Result.success(Unit as EncoderEntity))
                                } else if (body != null && httpStatusCode in 200..299) {
                                    callback(Result.success(body))
                                } else if (httpStatusCode == 401) {
                                    // An HTTP 401 maps straight to `Unauthorized` without the
                                    // error body being read.
                                    val error = AuthenticationError.Unauthorized
                                    callback(Result.failure(error))
                                } else if (httpStatusCode == 408) {
                                    val error = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                                    callback(Result.failure(error))
                                } else {
                                    // The error body is read once and reused for parsing and for
                                    // the error values below. It may be null, for example on a 204
                                    // with no body.
                                    val responseString = response.errorBody()?.string()
                                    var json: JsonElement? = null
                                    var serverError: String? = null


                                    try {
                                        // Any parse problem, such as a null or non-JSON body or a
                                        // JSON array, is caught below and leaves `json` and
                                        // `serverError` both null. An object with no `message` key
                                        // also yields a null `serverError`.
                                        json = JsonParser.parseString(responseString)
                                        serverError = json?.asJsonObject?.get("message")?.asString
                                    } catch (error: Throwable) {
                                        Firebase.crashlytics.recordException(error)
                                        json = null
                                        serverError = null
                                    }

                                    // A 5xx takes precedence over the message checks. For example,
                                    // a 503 whose message starts with the unauthorized text still
                                    // becomes `ServerError`.
                                    if (httpStatusCode in 500..599) {
                                        val error =
                                            NetworkServiceError.ServerError(responseString, serverError)
                                        callback(Result.failure(error))
                                    } else if (serverError == null) {
                                        // This is reached by other 4xx codes, or by a 2xx with no
                                        // body, when no message was parsed. For example, a 204
                                        // with an empty body ends here with null string and JSON.
                                        val error = NetworkServiceError.InvalidResponse(
                                            httpStatusCode,
                                            responseString,
                                            json,
                                            null
                                        )
                                        callback(Result.failure(error))

                                    } else if (serverError.uppercase(Locale.ROOT).startsWith(
                                            ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)
                                        )
                                    ) {
                                        // The prefix match ignores case, so any non-5xx response
                                        // whose message begins with the unauthorized text becomes
                                        // an auth error, whatever its status code.
                                        val error = AuthenticationError.Unauthorized
                                        callback(Result.failure(error))
                                    } else {
                                        val error =
                                            when (serverError.uppercase(Locale.ROOT)) {
                                                // The uppercased message must equal `rawValue`
                                                // exactly; prefixes do not count here.
                                                ErrorMessage.ALREADY_EXISTS_DEVICE_WITH_SAME_UUID.rawValue -> DeviceDataError.AlreadyExistsDeviceWithSameUUid()
                                                else -> null
                                            }

                                        if (error != null) {
                                            callback(Result.failure(error))
                                        } else {
                                            // An unrecognised message is kept in the error so the
                                            // caller can still see the server's text.
                                            val invalidResponseError = NetworkServiceError.InvalidResponse(
                                                httpStatusCode,
                                                responseString,
                                                json,
                                                serverError
                                            )
                                            callback(Result.failure(invalidResponseError))
                                        }
                                    }
                                }
                            }

                            // Transport failures are mapped by exception type: DNS failures and
                            // socket timeouts get their own `ConnectionFailure`, and anything else
                            // is wrapped as a generic `Failure`.
                            override fun onFailure(call: Call<EncoderEntity>, t: Throwable) {
                                if (t is UnknownHostException) {
                                    val error =
                                        NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                                    callback(Result.failure(error))
                                } else if (t is SocketTimeoutException) {
                                    val error =
                                        NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                                    callback(Result.failure(error))
                                } else {
                                    callback(Result.failure(NetworkServiceError.Failure(t)))
                                }
                            }
                        })
                    }
                }

                // This runs right after the availability check has been started, on both network
                // paths.
                callRef.element = call
            } catch (error: Throwable) {
                // Exceptions thrown synchronously while registering, building or checking are
                // reported as a generic `Failure`, and then recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }

        if (result.isFailure) {
            Log.e("retrofit", "Could not refresh token")
            // The refresh's own failure is logged but not passed on; the caller receives the error
            // that triggered the refresh.
            callback(Result.failure(error))
        }
    }
}
