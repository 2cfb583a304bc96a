/*
 * Maps a Retrofit response or transport failure for a repetitions request into a Result and hands
 * it to the stored callback. onResponse accepts a 2xx response with a body as success. Otherwise
 * it sorts the response by status code, then by a "message" field read from the JSON error body.
 * onFailure sorts thrown exceptions by type. Crashlytics records error bodies that cannot be
 * parsed.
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

class RepetitionsCallback(private val callback: (Result<List<RepetitionDto>>) -> Unit): Callback<List<RepetitionDto>> {
    override fun onResponse(
        call: Call<List<RepetitionDto>>,
        response: Response<List<RepetitionDto>>
    ) {
        val responseCode = response.code()
        val result  = if (response.isSuccessful) response.body() else null
        // Success needs a non-null body as well as a 2xx code, so an empty 2xx response such as
        // 204 falls into the error mapping below.
        val isValidResponse = result != null && (200..299).contains(responseCode)
        val isVoidResponse = List::class == Unit::class && (200..299).contains(responseCode)
        val mappedResult = when {
            isVoidResponse -> Result.success(Unit as List<RepetitionDto>)
            isValidResponse ->  Result.success(result!!)
            else -> when (responseCode) {
                401 -> Result.failure(AuthenticationError.Unauthorized)
                408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                else -> {
                    // string() consumes the body stream, so the text is read once here and reused
                    // for parsing and for every error value.
                    val errBodyStr = response.errorBody()?.string()
                    var messageElem: JsonElement? = null
                    val msg = try {
                        val parsedJson = JsonParser.parseString(errBodyStr)
                        messageElem = parsedJson
                        parsedJson?.asJsonObject?.get("message")?.asString
                    } catch (e : Throwable) {
                        Firebase.crashlytics.recordException(e)
                        // Parsing may have succeeded before asJsonObject threw, as for a JSON
                        // array body, so the element is cleared and the error carries none.
                        messageElem = null
                        null
                    }

                    when {
                        (500..<600).contains(responseCode) -> Result.failure(NetworkServiceError.ServerError(errBodyStr, msg))
                        // This case is checked after the 5xx range, so server errors keep their
                        // message. For example, a 404 with an HTML body fails to parse and yields
                        // InvalidResponse(404, body, null, null).
                        msg == null -> Result.failure(NetworkServiceError.InvalidResponse(responseCode, errBodyStr, messageElem, null))
                        msg.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> Result.failure(AuthenticationError.Unauthorized)
                        else -> Result.failure(NetworkServiceError.InvalidResponse(responseCode, errBodyStr, messageElem, msg))
                    }
                }
            }
        }
        this.callback(mappedResult)
    }

    override fun onFailure(call: Call<List<RepetitionDto>>, t: Throwable) {
        // Only DNS failures and socket timeouts become specific connection errors; any other
        // Throwable is wrapped as a generic Failure.
        val err = when (t) {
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
