/*
 * Converts the outcome of a repetitions request into a Result for the given callback. A 2xx
 * response with a body succeeds. 401 and 408 map straight to authentication and timeout errors.
 * Any other failure is sorted by range, or by the "message" text in the JSON error body. Transport
 * exceptions from onFailure map to connection or generic failures.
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
import fit.vitruve.vitruve.data.models.training.RepetitionDto

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RepetitionsRefreshCallback(private val callback: (Result<List<RepetitionDto>>) -> Unit): Callback<List<RepetitionDto>> {
    override fun onResponse(
        call: Call<List<RepetitionDto>>,
        response: Response<List<RepetitionDto>>
    ) {
        val responseCode = response.code()
        val result  = if (response.isSuccessful) response.body() else null
        // Both a 2xx status and a non-null body are needed; a 2xx response without a body is
        // handled as an error.
        val isValidResponse = result != null && (200..299).contains(responseCode)
        val isVoidResponse = List::class == Unit::class && (200..299).contains(responseCode)
        val mappedResult = when {
            isVoidResponse -> Result.success(Unit as List<RepetitionDto>)
            isValidResponse ->  Result.success(result!!)
            else -> when (responseCode) {
                // 401 and 408 are decided from the status code alone, without reading the error
                // body.
                401 -> Result.failure(AuthenticationError.Unauthorized)
                408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                else -> {
                    // The error body can be read only once, so its text is kept for the JSON parse
                    // and for the error values.
                    val errBodyStr = response.errorBody()?.string()
                    var messageElem: JsonElement? = null
                    val msg = try {
                        val parsedJson = JsonParser.parseString(errBodyStr)
                        messageElem = parsedJson
                        parsedJson?.asJsonObject?.get("message")?.asString
                    } catch (e : Throwable) {
                        Firebase.crashlytics.recordException(e)
                        // Cleared because a body that parses as JSON but is not an object throws
                        // at asJsonObject after the element was set.
                        messageElem = null
                        null
                    }

                    when {
                        (500..<600).contains(responseCode) -> Result.failure(NetworkServiceError.ServerError(errBodyStr, msg))
                        // A 5xx response, such as 502, becomes ServerError even when its message
                        // would match below. A non-5xx response with no readable message keeps
                        // only the raw body and code.
                        msg == null -> Result.failure(NetworkServiceError.InvalidResponse(responseCode, errBodyStr, messageElem, null))
                        // The match is a case-insensitive prefix, so any message that starts with
                        // the unauthorized text becomes AuthenticationError.Unauthorized instead
                        // of InvalidResponse.
                        msg.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> Result.failure(AuthenticationError.Unauthorized)
                        else -> Result.failure(NetworkServiceError.InvalidResponse(responseCode, errBodyStr, messageElem, msg))
                    }
                }
            }
        }
        this.callback(mappedResult)
    }

    override fun onFailure(call: Call<List<RepetitionDto>>, t: Throwable) {
        // A host that cannot be resolved and a socket timeout get their own connection errors;
        // every other exception becomes NetworkServiceError.Failure.
        val err: Result<List<RepetitionDto>> = when (t) {
            is UnknownHostException -> Result.failure(NetworkServiceError.ConnectionError(
                ConnectionFailure.CannotResolveHost(t)))
            is SocketTimeoutException -> Result.failure(NetworkServiceError.ConnectionError(
                ConnectionFailure.Timeout(t)
            ))
            else -> Result.failure(NetworkServiceError.Failure(t))
        }
        callback(err)
    }
}
