/*
 * Turns the Retrofit outcome of a last-three-repetitions request into a Result for the supplied
 * callback, with one callback per response or failure. onResponse passes a 2xx body through. Any
 * other outcome is mapped, by status code and any JSON error body, to an AuthenticationError or
 * NetworkServiceError case. onFailure maps transport exceptions to connection errors.
 * LastThreeRepetitionsEnqueueLambda creates this class when it enqueues the call.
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

class LastThreeRepetitionsCallback(
    private val callback: (Result<List<RepetitionDto>>) -> Unit
) : Callback<List<RepetitionDto>> {
    override fun onResponse(
        call: Call<List<RepetitionDto>>,
        response: Response<List<RepetitionDto>>
    ) {
        // The status is taken from the underlying OkHttp response and decides every branch below.
        val requestCode = response.raw().code
        // Retrofit exposes the body only for successful responses. A null here therefore means a
        // non-2xx status or a 2xx response with no body, such as a 204, and both fall into the
        // error branch.
        val dataNullable = if (response.isSuccessful) response.body() else null

        when {
            Unit::class == List::class && requestCode in 200..299 -> {
                @Suppress("UNCHECKED_CAST")
                callback(Result.success(Unit as List<RepetitionDto>))
            }

            dataNullable == null || requestCode !in 200..299 -> {
                // A 401 ends the request before the error body is read.
                if (requestCode == 401) {
                    callback(Result.failure(AuthenticationError.Unauthorized))
                    return
                }

                // There is no exception to attach for a 408, so the timeout carries null.
                if (requestCode == 408) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                    return
                }

                var json: JsonElement?
                var errorMessageString: String?
                val errorResponseString = response.errorBody()?.string()

                // Gson throws on malformed JSON, on a root that is not an object and on a message
                // that is not a string. Each such case is recorded in Crashlytics and treated as
                // having no message. Example: a 503 with an HTML body fails to parse and ends as
                // ServerError(html, null).
                try {
                    json = JsonParser.parseString(errorResponseString)
                    errorMessageString = json?.asJsonObject
                        ?.get("message")
                        ?.asString
                } catch (t: Throwable) {
                    Firebase.crashlytics.recordException(t)
                    json = null
                    errorMessageString = null
                }

                // Server errors keep the raw body even when no message could be extracted.
                if (requestCode in 500..599) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ServerError(
                                errorResponseString,
                                errorMessageString
                            )
                        )
                    )
                    return
                }

                // A 4xx or other non-5xx status without a readable message still carries the
                // parsed JSON, when there was any, for diagnosis.
                if (errorMessageString == null) {
                    callback(
                        Result.failure(
                        NetworkServiceError.InvalidResponse(requestCode, errorResponseString, json, null)
                    ))

                    return
                }

                // The check ignores case and looks only at the prefix. A message that begins with
                // the unauthorized marker becomes Unauthorized whatever its status. Example: a 404
                // whose message is other text gives InvalidResponse(404, body, json, message).
                if (!errorMessageString.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                    callback(Result.failure(NetworkServiceError.InvalidResponse(requestCode, errorResponseString, json, errorMessageString)))
                    return
                }

                callback(Result.failure(AuthenticationError.Unauthorized))
            }

            else -> {
                callback(Result.success(dataNullable))
            }
        }
    }

    /**
     * Runs when no HTTP response arrived. DNS failures and socket timeouts get their own
     * ConnectionFailure with the cause kept, and any other throwable becomes a generic Failure.
     */
    override fun onFailure(call: Call<List<RepetitionDto>>, t: Throwable) {
        when (t) {
            is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            else ->callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }

}
