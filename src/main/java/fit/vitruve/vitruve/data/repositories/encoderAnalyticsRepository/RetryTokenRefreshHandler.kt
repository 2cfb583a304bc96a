/*
 * Handles the result of a token refresh by resending an add-records request with the new token and
 * reporting the outcome through callback. On a successful refresh it registers the new
 * FirebaseToken and builds the request from the data source. It then checks the device network
 * and, after that, backend availability, and only then enqueues the call, turning the HTTP
 * response or transport failure into a Result. On a failed refresh it reports the error it was
 * constructed with. callRef receives the built call so its holder can reach the resend request.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import okhttp3.ResponseBody
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.encoder.AddRecordsEntity
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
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

class RetryTokenRefreshHandler(
    private val callback: Function1<Result<ResponseBody>, Unit>,
    private val callRef: Ref.ObjectRef<Call<ResponseBody>>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderId: String,
    private val addRecordsEntity: AddRecordsEntity
) : Function1<Result<String>, Unit> {

    /**
     * A Result holds either a value or an exception, so exactly one of the onSuccess block and the
     * exceptionOrNull block runs per invocation.
     */
    override fun invoke(tokenResult: Result<String>) {
        tokenResult.onSuccess { newToken ->
            try {
                // Runs before the request is built, so the new token is registered even when the
                // resend later fails.
                registerSingleton<FirebaseToken> { FirebaseToken(newToken) }
                // Building a Retrofit call does not send it; nothing goes out until enqueue inside
                // the availability callback.
                val call = repository.encoderAnalyticsDataSource.addRecords(
                    BearerToken(newToken).toString(),
                    encoderId,
                    addRecordsEntity
                )
                val utils = NetworkUtils()
                // Without a device network the backend is never asked, the built call is never
                // enqueued and the callback fails with NetworkUnavailable.
                if (!utils.isNetworkAvailable()) {
                    callback(Result.Companion.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    // Runs when AvailabilityRepository answers; false means the backend is
                    // unreachable even though the device has a network.
                    val checkCallback = { isAvailable: Boolean ->
                        if (!isAvailable) {
                            callback(Result.Companion.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                        } else {
                            // Retrofit reports exactly one of onResponse or onFailure per enqueued
                            // call, so callback is invoked once on this path.
                            call.enqueue(object : Callback<ResponseBody> {
                                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                                    val r = response.raw()
                                    // A Unit-typed call counts as successful on any 2xx code, body or not
                                    if (ResponseBody::class.java == Unit::class.java && r.code in 200..299) {
                                        callback(Result.success(Unit as ResponseBody))
                                        return
                                    }

                                    // The body is only read for successful responses; a 2xx with a
                                    // null body does not return here and falls through to the
                                    // status-code mapping below.
                                    val body = if (response.isSuccessful) response.body() else null
                                    if (body != null && r.code in 200..299) {
                                        callback(Result.success(body))
                                        return
                                    }

                                    // 401 and 408 are mapped straight from the status code without
                                    // reading the error body.
                                    when (r.code) {
                                        401 -> callback(Result.failure(AuthenticationError.Unauthorized))
                                        408 -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                                        else -> {
                                            // Consumes the error body once; errStr is the only
                                            // copy kept and is what the error types receive.
                                            val errStr = response.errorBody()?.string()
                                            var jsonObj: JsonElement? = null
                                            var errMsg: String? = null
                                            // Any parse failure, such as a body that is not a JSON
                                            // object or a message that is not a string, is
                                            // recorded to Crashlytics and leaves both jsonObj and
                                            // errMsg null instead of failing the callback.
                                            try {
                                                jsonObj = JsonParser.parseString(errStr)
                                                errMsg = jsonObj?.asJsonObject?.get("message")?.asString
                                            } catch (e: Throwable) {
                                                Firebase.crashlytics.recordException(e)
                                                jsonObj = null
                                                errMsg = null
                                            }
                                            // Example: a 503 with body {"message":"down"} gives
                                            // ServerError(errStr, "down"); a 2xx that reached this
                                            // point without a body ends as InvalidResponse with a
                                            // null message.
                                            when (r.code) {
                                                in 500..599 -> callback(Result.failure(NetworkServiceError.ServerError(errStr, errMsg)))
                                                else -> {
                                                    if (errMsg != null) {
                                                        val upperMsg = errMsg.uppercase()
                                                        val unauth = ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                                                        // Both sides are uppercased before the prefix match,
                                                        // so a 403 whose message starts with the
                                                        // UNAUTHORIZED raw value in any letter case is still
                                                        // reported as AuthenticationError.Unauthorized.
                                                        if (upperMsg.startsWith(unauth)) {
                                                            callback(Result.failure(AuthenticationError.Unauthorized))
                                                        } else {
                                                            callback(Result.failure(NetworkServiceError.InvalidResponse(r.code, errStr, jsonObj, errMsg)))
                                                        }
                                                    } else {
                                                        callback(Result.failure(NetworkServiceError.InvalidResponse(r.code, errStr, jsonObj, null)))
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Transport failures: an unresolved host and a socket timeout get
                                // their own ConnectionFailure types, and anything else is wrapped
                                // in NetworkServiceError.Failure.
                                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                    when (t) {
                                        is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
                                        is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
                                        else -> callback(Result.failure(NetworkServiceError.Failure(t)))
                                    }
                                }
                            })
                        }
                    }
                    // The availability check is asynchronous; checkCallback decides whether the
                    // call is sent.
                    getInjected<AvailabilityRepository>().isAvailable(checkCallback)
                }
                // Set whether or not the call is sent, but not reached if registering or building
                // the call throws.
                callRef.element = call
            } catch (e: Throwable) {
                // Exceptions thrown while registering, building or scheduling become
                // NetworkServiceError.Failure and are then recorded to Crashlytics; exceptions
                // inside the enqueue callbacks happen later and are not caught here.
                callback(Result.Companion.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // A failed refresh reports the original error passed to the constructor; the refresh
        // exception itself is not passed on, and only a fixed message is logged.
        tokenResult.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.Companion.failure(error))
        }
    }
}
