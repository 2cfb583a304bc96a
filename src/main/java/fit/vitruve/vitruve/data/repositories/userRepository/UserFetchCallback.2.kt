/*
 * Converts a Retrofit response or transport failure for the user fetch into a Result passed to
 * callback, once per path. onResponse checks cases in a fixed order: a 2xx with a body succeeds,
 * and 408 and 401 map directly. After that the error body is parsed as JSON for a message field:
 * 5xx becomes ServerError, and other codes have the message matched against known ErrorMessage
 * values before falling back to InvalidResponse. onFailure maps host lookup failures and socket
 * timeouts to connection errors, and anything else to Failure.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.UserDto

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class UserFetchCallback(
    private val callback: (Result<UserDto>) -> Unit
) : Callback<UserDto> {
    override fun onResponse(
        call: Call<UserDto>,
        response: Response<UserDto>
    ) {
        val code = response.raw().code
        val body = if (response.isSuccessful) response.body() else null

        if (UserDto::class == Unit::class && code in 200..299) {
            val unit = Unit
            @Suppress("UNCHECKED_CAST")
            callback(Result.success(unit as UserDto))
            return
        }

        // A 2xx with a null body does not succeed here and falls through to the error-body
        // handling below.
        if (body != null && code in 200..299) {
            callback(Result.success(body))
            return
        }

        // 408 and 401 are decided from the status code alone, before the error body is read.
        if (code == 408) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(null)
                    )
                )
            )
            return
        }

        if (code == 401) {
            callback(Result.failure(AuthenticationError.Unauthorized))
            return
        }

        // errorBody().string() consumes the body, so raw is read once here and reused by every
        // error case below.
        val raw = response.errorBody()?.string()
        // Any failure while reading the error JSON discards both the element and the message
        var json: JsonElement?
        var message: String?
        try {
            // A non-object body throws in asJsonObject, while an absent message field just yields
            // null.
            json = JsonParser.parseString(raw)
            message = json?.asJsonObject?.get("message")?.asString
        } catch (t: Throwable) {
            Firebase.crashlytics.recordException(t)
            json = null
            message = null
        }

        // Server errors keep raw and the possibly null message without inspecting it, so they
        // never map to authentication errors.
        if (code in 500..599) {
            callback(Result.failure(NetworkServiceError.ServerError(raw, message)))
            return
        }

        // Non-5xx responses without a readable message, including unparsable bodies, become
        // InvalidResponse with the status code and raw text.
        if (message == null) {
            callback(Result.failure(NetworkServiceError.InvalidResponse(code, raw, json, null)))
            return
        }

        // Prefix match, uppercased on both sides, so any message that begins with the UNAUTHORIZED
        // value, even with trailing detail, counts as Unauthorized.
        if (message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
            callback(Result.failure(AuthenticationError.Unauthorized))
            return
        }

        val error =
            when (message.uppercase()) {
                ErrorMessage.ERROR_USER_NOT_FOUND.rawValue ->
                    AuthenticationError.UserNotRegistered
                ErrorMessage.USER_NOT_REGISTERED.rawValue ->
                    AuthenticationError.UserNotRegistered
                ErrorMessage.EMAIL_NOT_VERIFIED.rawValue ->
                    AuthenticationError.EmailNotVerified
                else -> null
            }

        if (error != null) {
            callback(Result.failure(error))
            return
        }

        // A message that matched nothing above is kept in InvalidResponse alongside the code, raw
        // text and parsed JSON.
        callback(
            Result.failure(
                NetworkServiceError.InvalidResponse(
                    code,
                    raw,
                    json,
                    message
                )
            )
        )
    }

    override fun onFailure(call: Call<UserDto>, t: Throwable) {
        // Transport failures with no HTTP response: UnknownHostException and
        // SocketTimeoutException get specific ConnectionFailure causes carrying the exception, and
        // every other throwable becomes Failure.
        when (t) {
            is UnknownHostException ->
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.CannotResolveHost(t)
                        )
                    )
                )
            is SocketTimeoutException ->
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(t)
                        )
                    )
                )
            else ->
                callback(
                    Result.failure(
                        NetworkServiceError.Failure(t)
                    )
                )
        }
    }
}
