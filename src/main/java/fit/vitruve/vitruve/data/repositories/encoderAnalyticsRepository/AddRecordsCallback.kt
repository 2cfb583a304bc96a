/*
 * Turns the outcome of a Retrofit addRecords call into one Result for the given callback. A 2xx
 * response with a body passes straight through. HTTP errors and transport failures become typed
 * errors; other error bodies are parsed for a JSON "message" field. Every error goes through
 * settle. For an Unauthorized error (a 401, or an unauthorized message) it refreshes the Firebase
 * token first and, on success, stores the new token and reissues addRecords with the same
 * callback; every other error reaches the callback at once.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import okhttp3.ResponseBody

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.encoder.AddRecordsEntity
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Maps a Retrofit addRecords result to one Result for callback; an Unauthorized outcome refreshes
 * the token, then reissues addRecords with the new token, the same other arguments and callback.
 */
class AddRecordsCallback(
    private val callback: (Result<ResponseBody>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ResponseBody>?>,
    private val repository: DefaultEncoderAnalyticsRepository,
    private var token: String,
    private val encoderId: String,
    private val addRecordsEntity: AddRecordsEntity
): Callback<ResponseBody> {
    override fun onResponse(
        call: Call<ResponseBody>,
        response: Response<ResponseBody>
    ) {
        // Status comes from the raw OkHttp response, so the checks below see the real HTTP code
        // whether or not Retrofit treated it as successful.
        val code = response.raw().code
        // Only a successful response yields a body, so a 2xx that arrives with no body skips the
        // success branch below and falls through to the error handling.
        val body = if (response.isSuccessful) response.body() else null

        // Responses typed as Unit succeed without a body
        if (ResponseBody::class == Unit::class && code in 200..299) {
            @Suppress("UNCHECKED_CAST")
            callback(Result.success(Unit as ResponseBody))
            return
        }

        // Success needs both a body and a 2xx code; anything else continues to the error branches.
        if (body != null && code in 200..299) {
            callback(Result.success(body))
            return
        }

        // A 401 is handled before the error body is read, so its body is never parsed or reported.
        if (code == 401) {
            settle(AuthenticationError.Unauthorized) { outcome ->
                { retry -> if (retry) repository.addRecords(token, addRecordsEntity, encoderId, callback) else callback(Result.failure(outcome)) }
            }
            return
        }

        // A 408 is treated as a timeout with no cause; shouldRefresh rejects it, so it reaches the
        // callback as a failure without any retry.
        if (code == 408) {
            val timeout = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
            settle(timeout) { outcome ->
                { retry -> if (retry) repository.addRecords(token, addRecordsEntity, encoderId, callback) else callback(Result.failure(outcome)) }
            }
            return
        }

        // The error body is read once here and reused below, both as the raw string in errors and
        // as the text to parse.
        val errorString = response.errorBody()?.string()
        var parsed: JsonElement?
        var message: String?
        try {
            // Throws on text that is not JSON or is not an object; such failures are recorded in
            // Crashlytics and leave parsed and message null.
            parsed = JsonParser.parseString(errorString)
            message = parsed?.asJsonObject?.get("message")?.asString
        } catch (e: Throwable) {
            Firebase.crashlytics.recordException(e)
            parsed = null
            message = null
        }

        // Any 5xx becomes a ServerError carrying the raw text and any parsed message;
        // shouldRefresh returns false for this type, so it is reported directly.
        if (code in 500..599) {
            settle(NetworkServiceError.ServerError(errorString, message)) { outcome ->
                { retry -> if (retry) repository.addRecords(token, addRecordsEntity, encoderId, callback) else callback(Result.failure(outcome)) }
            }
            return
        }

        // With no readable message, the code, raw text and parsed JSON go into InvalidResponse for
        // the caller to inspect.
        if (message == null) {
            val invalid = NetworkServiceError.InvalidResponse(code, errorString, parsed, null)
            settle(invalid) { outcome ->
                { retry -> if (retry) repository.addRecords(token, addRecordsEntity, encoderId, callback) else callback(Result.failure(outcome)) }
            }
        } else {
            // This is a case-insensitive prefix match, so a message that begins with
            // ErrorMessage.UNAUTHORIZED's raw value in any letter case is treated like a 401 and
            // triggers a token refresh.
            if (message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                settle(AuthenticationError.Unauthorized) { outcome ->
                    { retry -> if (retry) repository.addRecords(token, addRecordsEntity, encoderId, callback) else callback(Result.failure(outcome)) }
                }
            } else {
                settle(NetworkServiceError.InvalidResponse(code, errorString, parsed, message)) { outcome ->
                    { retry -> if (retry) repository.addRecords(token, addRecordsEntity, encoderId, callback) else callback(Result.failure(outcome)) }
                }
            }
        }
    }

    /**
     * Called when no HTTP response arrived at all; each failure is mapped to an error type that
     * shouldRefresh rejects.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // An unresolvable host and a socket timeout get their own connection-failure types; any
        // other throwable is wrapped as a generic Failure.
        when(t) {
            is UnknownHostException -> {
                val error = NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                settle(error) { outcome ->
                    { retry -> if (retry) repository.addRecords(token, addRecordsEntity, encoderId, callback) else callback(Result.failure(outcome)) }
                }
            }
            is SocketTimeoutException -> {
                val error = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                settle(error) { outcome ->
                    { retry -> if (retry) repository.addRecords(token, addRecordsEntity, encoderId, callback) else callback(Result.failure(outcome)) }
                }
            }
            else -> {
                val error = NetworkServiceError.Failure(t)
                settle(error) { outcome ->
                    { retry -> if (retry) repository.addRecords(token, addRecordsEntity, encoderId, callback) else callback(Result.failure(outcome)) }
                }
            }
        }
    }

    // Refreshes the auth token before handing over to the retry handler on auth or server errors;
    // any other error is reported straight to the callback.
    private fun settle(
        error: Throwable,
        retry: (Throwable) -> ((Boolean) -> Unit)
    ) {
        // The retry lambda reads the token property when it runs. After a successful refresh has
        // updated token, the reissued addRecords therefore carries the new value.
        if (shouldRefresh(error)) {
            // The refresh's outcome goes to retry(error): success reissues the request, failure
            // reports error through callback.
            getInjected(FirebaseAuthenticationDataSource::class).refreshToken(true) { r -> r.onSuccess { token = it }; retry(error)(r.isSuccess) }
        } else {
            callback(Result.failure(error))
        }
    }

    /**
     * Decides whether an error triggers a refresh: true for Unauthorized, and for InvalidResponse
     * only when its HTTP code is 401 or in the 500–599 range; false for every other type.
     */
    private fun shouldRefresh(error: Throwable): Boolean = when (error) {
        is AuthenticationError.Unauthorized -> true
        is NetworkServiceError.InvalidResponse -> {
            val code = error.httpCode
            code == 401 || code in 500..599
        }
        else -> false
    }
}
