/*
 * Turns a Retrofit training response, or a transport failure, into a Result for the caller. A 2xx
 * response with a body succeeds. Any other response becomes a typed error, decided first by status
 * code and then by the "message" field parsed from the JSON error body. Transport exceptions are
 * sorted into host-resolution, timeout or generic failures. Each path calls the callback exactly
 * once.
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
import fit.vitruve.vitruve.data.models.training.TrainingWithSetsDto
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TrainingCallback(private val callback: (Result<TrainingWithSetsDto>) -> Unit)
    : Callback<TrainingWithSetsDto> {
    override fun onResponse(
        call: Call<TrainingWithSetsDto>,
        response: Response<TrainingWithSetsDto>
    ) {
        val code = response.raw().code
        // The body is read only for successful responses, so an error response never counts as
        // success.
        val body = if (response.isSuccessful) response.body() else null

        // Calls declared with a Unit result succeed without a body
        if (TrainingWithSetsDto::class == Unit::class && code in 200..299) {
            callback(Result.success(Unit as TrainingWithSetsDto))
            return
        }

        // A 2xx with no body, such as 204, falls through to the error mapping. It has no error
        // body, so parsing throws and the result is InvalidResponse(204, null, null, null).
        if (body != null && code in 200..299) {
            callback(Result.success(body))
            return
        }

        // For 401 and 408 the status code alone decides the error, and the error body is never
        // read.
        val failure: Throwable = when (code) {
            401 -> AuthenticationError.Unauthorized
            // An HTTP 408 timeout carries no exception, unlike the socket timeout in onFailure.
            408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
            else -> {
                val errorBody = response.errorBody()?.string()
                var element: JsonElement? = null
                // Text that is not a JSON object makes the parser or asJsonObject throw. The throw
                // is recorded, and element and message are both left null.
                val message: String? = try {
                    element = JsonParser.parseString(errorBody)
                    element?.asJsonObject?.get("message")?.asString
                } catch (parseError: Throwable) {
                    Firebase.crashlytics.recordException(parseError)
                    element = null
                    null
                }

                when {
                    // A 5xx code wins over the message checks; for example, 503 with
                    // {"message":"down"} gives ServerError(body, "down").
                    code in 500..599 -> NetworkServiceError.ServerError(errorBody, message)
                    // For example, a 404 with the plain-text body oops fails to parse and gives
                    // InvalidResponse(404, "oops", null, null).
                    message == null -> NetworkServiceError.InvalidResponse(code, errorBody, element, null)
                    // This is a case-insensitive prefix match, so any non-5xx message that begins
                    // with the UNAUTHORIZED raw value, in any case, maps to Unauthorized.
                    message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                        AuthenticationError.Unauthorized
                    else -> NetworkServiceError.InvalidResponse(code, errorBody, element, message)
                }
            }
        }

        callback(Result.failure(failure))
    }

    override fun onFailure(call: Call<TrainingWithSetsDto>, t: Throwable) {
        // The is checks also match subclasses. Only these two exception types get specific
        // connection errors; every other throwable is wrapped as Failure.
        when (t) {
            is UnknownHostException -> callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.CannotResolveHost(
                            t
                        )
                    )
                )
            )

            is SocketTimeoutException -> callback(
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
            )

            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
