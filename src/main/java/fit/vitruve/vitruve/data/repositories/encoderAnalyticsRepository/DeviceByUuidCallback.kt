/*
 * Maps the outcome of an asynchronous Retrofit request for an encoder entity by UUID into a Result
 * handed to the caller's callback, translating HTTP statuses, JSON error bodies and transport
 * exceptions into the app's error types. onResponse sorts a received response by status code and,
 * for error bodies, by the parsed "message" field, while onFailure sorts exceptions raised before
 * any response arrived. When the server rejects the request as unauthorized, the token is
 * refreshed through the injected FirebaseAuthenticationDataSource, and a new call is built from
 * the repository's data source, stored in callRef and enqueued with this same instance. The
 * refreshedOnce flag, which lives on that instance and so survives the retries, limits the
 * unauthorized paths to a single refresh.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Created per request with the caller's result callback, a mutable holder for the in-flight Call,
 * the repository whose encoderAnalyticsDataSource builds retried calls, and the uuid reused by
 * every retry. Each retry builds its bearer string from the refreshed token through
 * BearerToken(newToken).toString().
 */
class DeviceByUuidCallback(
    private val callback: (Result<EncoderEntity>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<EncoderEntity>?>,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val uuid: String
) : Callback<EncoderEntity> {
    /**
     * Starts false and is set just before the first refresh triggered by an unauthorized answer.
     * Retries enqueue this same object, so a second unauthorized answer finds it true and is
     * reported as AuthenticationError.Unauthorized instead of refreshing again. The 401 status
     * branch and the message-prefix branch share it, so one refresh covers both.
     */
    private var refreshedOnce = false

    /**
     * Runs for every HTTP response, error statuses included. After the Unit check, a 2xx with a
     * body is delivered first; otherwise the status switch matches 401 and 408 before reading any
     * body, and every other status falls through to parsing the error body.
     */
    override fun onResponse(call: Call<EncoderEntity>, response: Response<EncoderEntity>) {
        // raw() exposes the underlying OkHttp response, and its code is the HTTP status that all
        // routing below is based on.
        val statusCode = response.raw().code
        // The body is read only for successful responses; for an error status the entity stays
        // null and the error body is consumed further down instead.
        val entity = if (response.isSuccessful) response.body() else null
        
        // Unit-typed calls succeed on any 2xx status without needing a body
        if (EncoderEntity::class == Unit::class && statusCode in 200..299) {
            @Suppress("UNCHECKED_CAST")
            val result = Result.success(Unit as EncoderEntity) // This path should be unreachable at runtime
            if (result.isSuccess) callback(result)
            result.onFailure { error ->
                when (error) {
                    is AuthenticationError.Unauthorized, is NetworkServiceError.InvalidResponse -> {
                        if (error is NetworkServiceError.InvalidResponse && error.httpCode != 401 && error.httpCode !in 500..599) {
                            callback(Result.failure(error)); return
                        }
                        val authDS = getInjected<FirebaseAuthenticationDataSource>()
                        authDS.refreshToken(
                            true,
                            { refreshResult ->
                                refreshResult.onSuccess { newToken ->
                                    // RECURSIVE RETRY
                                    val newCall = repository.encoderAnalyticsDataSource.getDeviceByUUid(BearerToken(newToken).toString(), uuid)
                                    callRef.element = newCall
                                    // Inside the lambda `this` is the enclosing
                                    // DeviceByUuidCallback, so the retried response goes through
                                    // this same routing; refreshedOnce keeps it from refreshing
                                    // again if it is rejected again.
                                    newCall.enqueue(this)
                                }.onFailure { refreshError ->
                                    callback(Result.failure(refreshError))
                                }
                            }
                        )
                        return
                    }
                    else -> callback(Result.failure(error))
                }
            }
            return
        }
        
        // If success and non-null (for non-Unit types)
        if (entity != null && statusCode in 200..299) {
            // For a success Result the onFailure block below does nothing, so a 2xx response with
            // a body reaches callback once with the entity. A 2xx with a null body skips this
            // block, matches no status case and ends in the error-body branch, for example as an
            // InvalidResponse built with status 204 and no body.
            val result = Result.success(entity)
            if (result.isSuccess) callback(result)
            result.onFailure { error ->
                when (error) {
                    is AuthenticationError.Unauthorized, is NetworkServiceError.InvalidResponse -> {
                        if (error is NetworkServiceError.InvalidResponse && error.httpCode != 401 && error.httpCode !in 500..599) {
                            callback(Result.failure(error)); return
                        }
                        val authDS = getInjected<FirebaseAuthenticationDataSource>()
                        authDS.refreshToken(
                            true,
                            { refreshResult ->
                                refreshResult.onSuccess { newToken ->
                                    // RECURSIVE RETRY
                                    val newCall = repository.encoderAnalyticsDataSource.getDeviceByUUid(BearerToken(newToken).toString(), uuid)
                                    callRef.element = newCall
                                    newCall.enqueue(this)
                                }.onFailure { refreshError ->
                                    callback(Result.failure(refreshError))
                                }
                            }
                        )
                        return
                    }
                    else -> callback(Result.failure(error))
                }
            }
            return
        }
        
        // Handle error cases
        when (statusCode) {
            // A plain 401 maps to Unauthorized, which is the case that triggers a forced token
            // refresh and a single retry with the new token.
            401 -> {
                // Second 401 seen by this instance: fail without another refresh. Example: the
                // first call gets 401, the token is refreshed and the retried call gets 401 again;
                // that answer lands here with refreshedOnce true and the caller receives
                // Unauthorized.
                if (refreshedOnce) { callback(Result.failure(AuthenticationError.Unauthorized)); return }
                // Set before the refresh starts, so that the retried response, which is delivered
                // to this same instance, already sees it.
                refreshedOnce = true
                // Wrapping Unauthorized in a failed Result sends it through the shared routing
                // below. The isSuccess check is false, and the InvalidResponse guard does not
                // apply to Unauthorized, so control goes on to the token refresh.
                val result = Result.failure<EncoderEntity>(AuthenticationError.Unauthorized)
                if (result.isSuccess) callback(result)
                result.onFailure { error ->
                    when (error) {
                        is AuthenticationError.Unauthorized, is NetworkServiceError.InvalidResponse -> {
                            if (error is NetworkServiceError.InvalidResponse && error.httpCode != 401 && error.httpCode !in 500..599) {
                                callback(Result.failure(error)); return
                            }
                            val authDS = getInjected<FirebaseAuthenticationDataSource>()
                            // refreshToken is called with true and reports back through the
                            // lambda. On success the request is rebuilt with the new bearer token
                            // and the same uuid; on failure the caller receives the refresh error
                            // rather than Unauthorized.
                            authDS.refreshToken(
                                true,
                                { refreshResult ->
                                    refreshResult.onSuccess { newToken ->
                                        // RECURSIVE RETRY
                                        val newCall = repository.encoderAnalyticsDataSource.getDeviceByUUid(BearerToken(newToken).toString(), uuid)
                                        // callRef is updated before the new call is enqueued, so
                                        // whoever holds the reference sees the retried call rather
                                        // than the one that already finished.
                                        callRef.element = newCall
                                        newCall.enqueue(this)
                                    }.onFailure { refreshError ->
                                        callback(Result.failure(refreshError))
                                    }
                                }
                            )
                            return
                        }
                        else -> callback(Result.failure(error))
                    }
                }
            }
            // A 408 becomes a Timeout connection error with a null cause, the same kind onFailure
            // builds for a SocketTimeoutException but with no exception to attach. The routing
            // below refreshes only for Unauthorized or InvalidResponse errors and passes any other
            // error to callback unchanged.
            408 -> {
                val result = Result.failure<EncoderEntity>(
                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                )
                if (result.isSuccess) callback(result)
                result.onFailure { error ->
                    when (error) {
                        is AuthenticationError.Unauthorized, is NetworkServiceError.InvalidResponse -> {
                            if (error is NetworkServiceError.InvalidResponse && error.httpCode != 401 && error.httpCode !in 500..599) {
                                callback(Result.failure(error)); return
                            }
                            val authDS = getInjected<FirebaseAuthenticationDataSource>()
                            authDS.refreshToken(
                                true,
                                { refreshResult ->
                                    refreshResult.onSuccess { newToken ->
                                        // RECURSIVE RETRY
                                        val newCall = repository.encoderAnalyticsDataSource.getDeviceByUUid(BearerToken(newToken).toString(), uuid)
                                        callRef.element = newCall
                                        newCall.enqueue(this)
                                    }.onFailure { refreshError ->
                                        callback(Result.failure(refreshError))
                                    }
                                }
                            )
                            return
                        }
                        else -> callback(Result.failure(error))
                    }
                }
            }
            else -> {
                // string() reads and closes the error body, so it is read once here and the same
                // text is reused both for parsing and inside the error objects. It is null when
                // the response carries no error body.
                val errorBodyString = response.errorBody()?.string()
                
                // Parse JSON error using Gson; any parsing problem leaves both the element and the message empty
                var jsonObject: JsonElement? = null
                // Example: a body of {"message":"Bad uuid"} yields errorMessage Bad uuid.
                // {"code":3} parses but has no message key, so errorMessage is null while
                // jsonObject keeps the parsed object. [1] parses as an array and asJsonObject
                // throws, so both end up null.
                val errorMessage = try {
                    jsonObject = JsonParser.parseString(errorBodyString)
                    jsonObject?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    // Every parse failure is recorded to Crashlytics as a non-fatal exception
                    // before falling back to null. This includes non-JSON text, and also a missing
                    // error body, because parseString throws when it is given null.
                    Firebase.crashlytics.recordException(e)
                    // Reset because the assignment inside try may already have succeeded before
                    // asJsonObject or asString threw; this way a body that parsed but could not be
                    // read as an object with a message leaves no element behind.
                    jsonObject = null
                    null
                }
                
                // Any status from 500 to 599 becomes a ServerError holding the raw body text and
                // the parsed message, which may be null; the status code itself is not passed to
                // it.
                if (statusCode in 500..599) {
                    val result = Result.failure<EncoderEntity>(
                        NetworkServiceError.ServerError(errorBodyString, errorMessage)
                    )
                    if (result.isSuccess) callback(result)
                    result.onFailure { error ->
                        when (error) {
                            is AuthenticationError.Unauthorized, is NetworkServiceError.InvalidResponse -> {
                                if (error is NetworkServiceError.InvalidResponse && error.httpCode != 401 && error.httpCode !in 500..599) {
                                    callback(Result.failure(error)); return
                                }
                                val authDS = getInjected<FirebaseAuthenticationDataSource>()
                                authDS.refreshToken(
                                    true,
                                    { refreshResult ->
                                        refreshResult.onSuccess { newToken ->
                                            // RECURSIVE RETRY
                                            val newCall = repository.encoderAnalyticsDataSource.getDeviceByUUid(BearerToken(newToken).toString(), uuid)
                                            callRef.element = newCall
                                            newCall.enqueue(this)
                                        }.onFailure { refreshError ->
                                            callback(Result.failure(refreshError))
                                        }
                                    }
                                )
                                return
                            }
                            else -> callback(Result.failure(error))
                        }
                    }
                } else {
                    // Reached for statuses other than 401, 408 and 500..599, including 2xx
                    // responses without a body. The parsed message decides between a token refresh
                    // and an InvalidResponse.
                    val parsedMessage = errorMessage
                    if (parsedMessage != null) {
                        when {
                            // Both sides are upper-cased with Locale.ROOT, so the match ignores
                            // letter case and only needs the message to begin with the
                            // UNAUTHORIZED raw value; extra text after it still matches. A non-401
                            // status such as 403 therefore triggers a refresh when its body
                            // carries that message.
                            parsedMessage.uppercase(Locale.ROOT).startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)) -> {
                                // Shares refreshedOnce with the 401 branch. Example: a 401 was
                                // refreshed and retried, and the retry is then answered with such
                                // a message; it fails here with Unauthorized and no second
                                // refresh.
                                if (refreshedOnce) { callback(Result.failure(AuthenticationError.Unauthorized)); return }
                                refreshedOnce = true
                                val result = Result.failure<EncoderEntity>(AuthenticationError.Unauthorized)
                                if (result.isSuccess) callback(result)
                                result.onFailure { error ->
                                    when (error) {
                                        is AuthenticationError.Unauthorized, is NetworkServiceError.InvalidResponse -> {
                                            if (error is NetworkServiceError.InvalidResponse && error.httpCode != 401 && error.httpCode !in 500..599) {
                                                callback(Result.failure(error)); return
                                            }
                                            val authDS = getInjected<FirebaseAuthenticationDataSource>()
                                            authDS.refreshToken(
                                                true,
                                                { refreshResult ->
                                                    refreshResult.onSuccess { newToken ->
                                                        // RECURSIVE RETRY
                                                        val newCall = repository.encoderAnalyticsDataSource.getDeviceByUUid(BearerToken(newToken).toString(), uuid)
                                                        callRef.element = newCall
                                                        newCall.enqueue(this)
                                                    }.onFailure { refreshError ->
                                                        callback(Result.failure(refreshError))
                                                    }
                                                }
                                            )
                                            return
                                        }
                                        else -> callback(Result.failure(error))
                                    }
                                }
                            }
                            else -> {
                                // Any other message becomes an InvalidResponse carrying the
                                // status, raw body, parsed element and message. The caller
                                // receives it through the routing below unless its httpCode is 401
                                // or in 500..599.
                                val result = Result.failure<EncoderEntity>(
                                    NetworkServiceError.InvalidResponse(statusCode, errorBodyString, jsonObject, parsedMessage)
                                )
                                if (result.isSuccess) callback(result)
                                result.onFailure { error ->
                                    when (error) {
                                        is AuthenticationError.Unauthorized, is NetworkServiceError.InvalidResponse -> {
                                            // This guard is the only place where an
                                            // InvalidResponse is told apart from Unauthorized. It
                                            // forwards one whose httpCode is neither 401 nor in
                                            // 500..599 straight to callback, and only the
                                            // remaining codes go on to a token refresh.
                                            if (error is NetworkServiceError.InvalidResponse && error.httpCode != 401 && error.httpCode !in 500..599) {
                                                callback(Result.failure(error)); return
                                            }
                                            val authDS = getInjected<FirebaseAuthenticationDataSource>()
                                            authDS.refreshToken(
                                                true,
                                                { refreshResult ->
                                                    refreshResult.onSuccess { newToken ->
                                                        // RECURSIVE RETRY
                                                        val newCall = repository.encoderAnalyticsDataSource.getDeviceByUUid(BearerToken(newToken).toString(), uuid)
                                                        callRef.element = newCall
                                                        newCall.enqueue(this)
                                                    }.onFailure { refreshError ->
                                                        callback(Result.failure(refreshError))
                                                    }
                                                }
                                            )
                                            return
                                        }
                                        else -> callback(Result.failure(error))
                                    }
                                }
                            }
                        }
                    } else {
                        // No message could be read, yet the error still carries the status and raw
                        // body. jsonObject is non-null here when the body was a JSON object
                        // without a message key, for example {"code":3}.
                        val result = Result.failure<EncoderEntity>(
                            NetworkServiceError.InvalidResponse(statusCode, errorBodyString, jsonObject, null)
                        )
                        if (result.isSuccess) callback(result)
                        @Suppress("DuplicatedCode")
                        result.onFailure { error ->
                            when (error) {
                                is AuthenticationError.Unauthorized, is NetworkServiceError.InvalidResponse -> {
                                    if (error is NetworkServiceError.InvalidResponse && error.httpCode != 401 && error.httpCode !in 500..599) {
                                        callback(Result.failure(error)); return
                                    }
                                    val authDS = getInjected<FirebaseAuthenticationDataSource>()
                                    authDS.refreshToken(
                                        true,
                                        { refreshResult ->
                                            refreshResult.onSuccess { newToken ->
                                                // RECURSIVE RETRY
                                                val newCall = repository.encoderAnalyticsDataSource.getDeviceByUUid(BearerToken(newToken).toString(), uuid)
                                                callRef.element = newCall
                                                newCall.enqueue(this)
                                            }.onFailure { refreshError ->
                                                callback(Result.failure(refreshError))
                                            }
                                        }
                                    )
                                    return
                                }
                                else -> callback(Result.failure(error))
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Called when the request failed without producing an HTTP response. The exception type picks
     * the error, and each result then goes through the same routing used in onResponse.
     */
    override fun onFailure(call: Call<EncoderEntity>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                // A host name that cannot be resolved becomes CannotResolveHost, with the original
                // exception kept as its cause.
                val result = Result.failure<EncoderEntity>(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t)))
                if (result.isSuccess) callback(result)
                result.onFailure { error ->
                    when (error) {
                        is AuthenticationError.Unauthorized, is NetworkServiceError.InvalidResponse -> {
                            if (error is NetworkServiceError.InvalidResponse && error.httpCode != 401 && error.httpCode !in 500..599) {
                                callback(Result.failure(error)); return
                            }
                            val authDS = getInjected<FirebaseAuthenticationDataSource>()
                            authDS.refreshToken(
                                true,
                                { refreshResult ->
                                    refreshResult.onSuccess { newToken ->
                                        // RECURSIVE RETRY
                                        val newCall = repository.encoderAnalyticsDataSource.getDeviceByUUid(BearerToken(newToken).toString(), uuid)
                                        callRef.element = newCall
                                        newCall.enqueue(this)
                                    }.onFailure { refreshError ->
                                        callback(Result.failure(refreshError))
                                    }
                                }
                            )
                            return
                        }
                        else -> callback(Result.failure(error))
                    }
                }
            }
            is SocketTimeoutException -> {
                // Socket timeouts become Timeout with the exception attached; this is the
                // counterpart of the 408 branch in onResponse, which has no exception to attach.
                val result = Result.failure<EncoderEntity>(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
                if (result.isSuccess) callback(result)
                result.onFailure { error ->
                    when (error) {
                        is AuthenticationError.Unauthorized, is NetworkServiceError.InvalidResponse -> {
                            if (error is NetworkServiceError.InvalidResponse && error.httpCode != 401 && error.httpCode !in 500..599) {
                                callback(Result.failure(error)); return
                            }
                            val authDS = getInjected<FirebaseAuthenticationDataSource>()
                            authDS.refreshToken(
                                true,
                                { refreshResult ->
                                    refreshResult.onSuccess { newToken ->
                                        // RECURSIVE RETRY
                                        val newCall = repository.encoderAnalyticsDataSource.getDeviceByUUid(BearerToken(newToken).toString(), uuid)
                                        callRef.element = newCall
                                        newCall.enqueue(this)
                                    }.onFailure { refreshError ->
                                        callback(Result.failure(refreshError))
                                    }
                                }
                            )
                            return
                        }
                        else -> callback(Result.failure(error))
                    }
                }
            }
            else -> {
                // Any other Throwable, such as an I/O error other than the two above, is wrapped
                // whole in NetworkServiceError.Failure and passed through the same routing.
                val result = Result.failure<EncoderEntity>(NetworkServiceError.Failure(t))
                if (result.isSuccess) callback(result)
                result.onFailure { error ->
                    when (error) {
                        is AuthenticationError.Unauthorized, is NetworkServiceError.InvalidResponse -> {
                            if (error is NetworkServiceError.InvalidResponse && error.httpCode != 401 && error.httpCode !in 500..599) {
                                callback(Result.failure(error)); return
                            }
                            val authDS = getInjected<FirebaseAuthenticationDataSource>()
                            authDS.refreshToken(
                                true,
                                { refreshResult ->
                                    refreshResult.onSuccess { newToken ->
                                        // RECURSIVE RETRY
                                        val newCall = repository.encoderAnalyticsDataSource.getDeviceByUUid(BearerToken(newToken).toString(), uuid)
                                        callRef.element = newCall
                                        newCall.enqueue(this)
                                    }.onFailure { refreshError ->
                                        callback(Result.failure(refreshError))
                                    }
                                }
                            )
                            return
                        }
                        else -> callback(Result.failure(error))
                    }
                }
            }
        }
    }
}
