/*
 * Translates the Retrofit outcome of a delete-training request into a Result<Unit> for the
 * callback. onResponse maps 2xx statuses to success and other statuses to typed errors, parsing
 * the error body as JSON to pull out a "message" field. onFailure maps transport exceptions to
 * connection errors.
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
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class DeleteTrainingResponseCallback(
    private val callback: (Result<Unit>) -> Unit
) : Callback<Unit> {

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val status = response.raw().code
        val body = if (response.isSuccessful) response.body() else null

        return when {
            (Unit::class == Unit::class) && status in 200..299 -> {
                callback(Result.success(Unit))
            }
            body != null && status in 200..299 -> {
                callback(Result.success(body))
            }
            else -> {
                // 401 and 408 are mapped without reading the body; a 408 carries no exception,
                // hence Timeout(null).
                val error = when (status) {
                    401 -> AuthenticationError.Unauthorized
                    408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                    else -> {
                        val errorBodyValue = response.errorBody()?.string()

                        // Unparseable bodies leave both the JSON and the message empty
                        var errorJson: JsonElement? = null
                        val errorMessage: String? = try {
                            errorJson = JsonParser.parseString(errorBodyValue)
                            // A body that parses as JSON but is not an object, such as an array,
                            // makes asJsonObject throw and lands in the catch with no message.
                            errorJson?.asJsonObject?.get("message")?.asString
                        } catch (e: Throwable) {
                            Firebase.crashlytics.recordException(e)
                            // Clearing errorJson here means JSON that parsed but yielded no
                            // readable message is not reported, so both values stay null together.
                            errorJson = null
                            null
                        }

                        when {
                            // 5xx takes precedence over the message checks. A 503 with
                            // {"message":"down"} becomes ServerError(body, "down"), and a 500 with
                            // an unparseable body still becomes ServerError.
                            status in 500..599 -> NetworkServiceError.ServerError(errorBodyValue, errorMessage)
                            errorMessage == null -> NetworkServiceError.InvalidResponse(status, errorBodyValue, errorJson, null)
                            // The comparison is a case-insensitive prefix match against the
                            // UNAUTHORIZED raw value. Any other message keeps the status, raw
                            // body, parsed JSON and message in InvalidResponse.
                            errorMessage.uppercase()
                                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> AuthenticationError.Unauthorized
                            else -> NetworkServiceError.InvalidResponse(status, errorBodyValue, errorJson, errorMessage)
                        }
                    }
                }

                callback(Result.failure(error))
            }
        }
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        // Only UnknownHostException and SocketTimeoutException get specific connection failures
        // carrying the exception.
        when (t) {
            is UnknownHostException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            }
            is SocketTimeoutException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            }
            else -> {
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
