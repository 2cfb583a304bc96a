/*
 * Turns the Retrofit outcome of a finish-training request into a Result<Unit> and hands it to the
 * callback. onResponse maps the HTTP status in a fixed order: 2xx first, then 401, then 408, then
 * parsing the error body for 5xx and for an unauthorized message, and finally everything else.
 * onFailure maps transport exceptions to connection errors. Each Retrofit callback passes its
 * mapped result to the callback once.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.Result

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FinishTrainingResponseCallback(
    private val callback: (Result<Unit>) -> Unit
) : Callback<Unit> {
    override fun onResponse(
        call: Call<Unit>,
        response: Response<Unit>
    ) {
        // Each check returns as soon as it matches, so the order decides which error wins for a
        // given status.
        fun resultFromResponse(response: Response<Unit>): Result<Unit> {
            // The status is read from the raw OkHttp response, so non-2xx codes are also available
            // here.
            val statusCode = response.raw().code

            val responseBody = if (response.isSuccessful) {
                response.body()
            } else null

            // A Unit response counts as success on any 2xx status, even without a body
            if (statusCode in 200..299) {
                return Result.success(Unit)
            }

            if (responseBody != null && statusCode in 200..299) {
                return Result.success(responseBody)
            }

            // 401 is decided before the error body is read, so its body is never parsed or
            // reported.
            when (statusCode) {
                401 -> return Result.failure(AuthenticationError.Unauthorized)
                else -> {}
            }

            // A 408 is reported as a Timeout with no exception, unlike the socket timeout in
            // onFailure.
            when (statusCode) {
                408 -> return Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                else -> {}
            }

            // Returns the parsed JSON and its top-level "message" string. For a non-object body,
            // asJsonObject throws; the throwable is recorded to Crashlytics and the pair becomes
            // null to null. For example, a 404 with plain-text "Not Found" gives
            // InvalidResponse(404, "Not Found", null, null).
            fun jsonFromBody(string: String?): Pair<JsonElement?, String?> =
                try {
                    val json = JsonParser.parseString(string)
                    json to json?.asJsonObject?.get("message")?.asString
                } catch (throwable: Throwable) {
                    Firebase.crashlytics.recordException(throwable)
                    null to null
                }

            // The error body is read into a String once here, because the raw text is passed on
            // together with the parsed result.
            val errorBody = response.errorBody()?.string()
            val (errorBodyJson, errorBodyJsonMessage) = jsonFromBody(errorBody)

            // Any 5xx becomes ServerError with the raw text and parsed message. For example, 503
            // with {"message":"down"} gives ServerError(body, "down").
            if (statusCode in 500..599) {
                return Result.failure(NetworkServiceError.ServerError(errorBody, errorBodyJsonMessage))
            }

            // A non-5xx error whose message starts with the UNAUTHORIZED raw value is treated like
            // a 401. The comparison ignores case.
            if (errorBodyJsonMessage != null) {
                when {
                    errorBodyJsonMessage.uppercase()
                        .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> return Result
                        .failure(AuthenticationError.Unauthorized)
                }
            }

            // Fallback for every other status, such as 400, 403 or 404, keeping the status, raw
            // body, JSON and message for the caller.
            return Result.failure(
                NetworkServiceError.InvalidResponse(statusCode, errorBody, errorBodyJson, errorBodyJsonMessage)
            )
        }

        val result = resultFromResponse(response)

        callback(result)
    }

    /**
     * Transport failures never reach onResponse, so only the exception type decides the error.
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) {
        if (t is UnknownHostException) {
            return callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
        }

        if (t is SocketTimeoutException) {
            return callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
        }

        // Any other throwable is wrapped as a generic Failure.
        return callback(Result.failure(NetworkServiceError.Failure(t)))
    }
}
