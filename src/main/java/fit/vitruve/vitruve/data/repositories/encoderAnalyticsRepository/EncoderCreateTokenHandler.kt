/*
 * Continues a device creation after a token refresh. If the refresh fails, the original error is
 * passed on. If it succeeds, the new token is registered as the FirebaseToken singleton and a new
 * createDevice call is built with it. That call is enqueued only after the device network and the
 * backend availability check both pass, and its response is mapped with the same ordered checks as
 * EncoderCreateRetryCallback. callRef.element is set to the new call. Exceptions thrown during
 * setup are reported through the callback and to Crashlytics.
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
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Retries the device creation once a refreshed token is available.
internal class EncoderCreateTokenHandler(
    private val callback: (Result<EncoderEntity>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<EncoderEntity>>,
    private val error: Throwable,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderEntity: EncoderEntity
) : (Result<String>) -> Unit {
    /**
     * Only one of the onSuccess and onFailure blocks below runs, depending on the refresh result,
     * so the callback is reached through only one of them.
     */
    override fun invoke(tokenResult: Result<String>) {
        tokenResult.onSuccess { newToken ->
            try {
                // The new token is registered before the call is built, so that later lookups of
                // FirebaseToken get the new token rather than the one that failed.
                registerSingleton(FirebaseToken::class, FirebaseTokenSupplier(newToken))

                // The call is only created here. It is not sent until both availability checks
                // pass, and in the failure branches it is never enqueued.
                val creationCall: Call<EncoderEntity> =
                    repository.encoderAnalyticsDataSource.createDevice(
                        BearerToken(newToken).toString(), encoderEntity)

                val networkUtils: NetworkUtils = NetworkUtils()
                // When the device has no network, this fails at once with NetworkUnavailable and
                // the backend is never contacted.
                if (!networkUtils.isNetworkAvailable()) {
                    callback(Result.failure(
                        NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository =
                        getInjected<AvailabilityRepository>(AvailabilityRepository::class)
                    // When the backend reports that it is unavailable, the result is
                    // BackendServerUnreachable and the return skips the enqueue.
                    availabilityRepository.isAvailable { isOK ->
                        if (!isOK) {
                            callback(Result.failure(NetworkServiceError.ConnectionError(
                                ConnectionFailure.BackendServerUnreachable)))
                            return@isAvailable
                        }
                        // enqueue sends the request asynchronously, and the outcome arrives in one
                        // of the two overrides below.
                        creationCall.enqueue(object : Callback<EncoderEntity> {
                            override fun onResponse(
                                call: Call<EncoderEntity>,
                                response: Response<EncoderEntity>
                            ) {
                                // The checks below keep the same order as
                                // EncoderCreateRetryCallback.onResponse, so a given response maps
                                // to the same result on a retry as on the first attempt.
                                val code = response.raw().code
                                // A 2xx with a null body is not a success here and falls through
                                // to the error handling.
                                val data = if (response.isSuccessful) response.body() else null
                                if (EncoderEntity::class == Unit::class && code in 200..299) {
                                    return callback(Result.success(Unit as EncoderEntity))
                                }
                                if (data != null && code in (200..299)) {
                                    return callback(Result.success(data))
                                }
                                if (code == 401) {
                                    return callback(Result.failure(AuthenticationError.Unauthorized))
                                }
                                if (code == 408) {
                                    return callback(Result.failure(NetworkServiceError.ConnectionError(
                                        ConnectionFailure.Timeout(null)
                                    )))
                                }
                                // The error body can be read only once, so it is stored and used
                                // for both parsing and the error values.
                                val errorBody = response.errorBody()?.string()

                                var json: JsonElement? = null
                                var errorMessage: String? = null
                                // Parse failures are recorded and leave json and errorMessage
                                // null, which leads to the InvalidResponse with a null message
                                // below.
                                try {
                                    json = JsonParser.parseString(errorBody)
                                    errorMessage =
                                        json?.asJsonObject?.get("message")?.asString
                                } catch (e: Throwable) {
                                    Firebase.crashlytics.recordException(e)
                                    json = null
                                }

                                // Any 5xx becomes ServerError, whether or not a message was
                                // parsed.
                                if (code in 500..599) {
                                    return callback(Result.failure(NetworkServiceError.ServerError(
                                        errorBody, errorMessage)))
                                }

                                if (errorMessage == null) {
                                    return callback(Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            code,
                                            errorBody,
                                            json,
                                            null
                                        )))
                                }

                                // Any message that starts with the unauthorized text, in any
                                // letter case, is treated as a 401.
                                if (errorMessage.uppercase().startsWith(
                                        ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                    return callback(Result.failure(AuthenticationError.Unauthorized))
                                }
                                // Only an exact match against the raw value gives the
                                // duplicate-device error; any other message falls to the
                                // InvalidResponse below.
                                val specificError: Throwable? =
                                when (errorMessage.uppercase()) {
                                    ErrorMessage.ALREADY_EXISTS_DEVICE_WITH_SAME_UUID.rawValue -> DeviceDataError.AlreadyExistsDeviceWithSameUUid()
                                    else -> null
                                }

                                specificError?.let {
                                    return callback(Result.failure(it))
                                }

                                return callback(Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        code,
                                        errorBody,
                                        json,
                                        errorMessage)))
                            }
                            // Unresolvable hosts and timeouts become typed connection errors;
                            // every other exception is wrapped in Failure.
                            override fun onFailure(call: Call<EncoderEntity>, t: Throwable) {
                                when (t) {
                                    is UnknownHostException -> {
                                        callback(Result.failure(NetworkServiceError.ConnectionError(
                                            ConnectionFailure.CannotResolveHost(t))))
                                    }
                                    is SocketTimeoutException -> {
                                        callback(Result.failure(NetworkServiceError.ConnectionError(
                                            ConnectionFailure.Timeout(t))))
                                    }
                                    else -> {
                                        callback(Result.failure(NetworkServiceError.Failure(t)))
                                    }
                                }
                            }
                        })
                    }
                }
                // This runs whichever availability branch was taken, so callRef can hold a call
                // that was never enqueued.
                callRef.element = creationCall
            } catch (t: Throwable) {
                // This catches exceptions thrown during setup on this thread, such as from
                // registration, building the call or the injected lookup. It reports them as
                // Failure and then records them to Crashlytics.
                callback((Result.failure(NetworkServiceError.Failure(t))))

                Firebase.crashlytics.recordException(t)
            }
        }

        // The original error is passed on, not the refresh failure, so the caller sees why the
        // first request failed.
        tokenResult.onFailure { _ ->
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
