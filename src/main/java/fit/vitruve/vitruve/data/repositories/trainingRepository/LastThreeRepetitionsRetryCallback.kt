/*
 * Maps the result of a last-three-repetitions request to a Result passed to the callback, using
 * the same status and error-body rules as LastThreeRepetitionsCallback. A 2xx response with a body
 * succeeds. A 401, a 408 or a message starting with the unauthorized marker becomes an auth or
 * timeout error. A 5xx becomes ServerError, and other statuses become InvalidResponse. Transport
 * exceptions reach onFailure and become connection errors or a generic Failure.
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

class LastThreeRepetitionsRetryCallback(
    private val callback: (Result<List<RepetitionDto>>) -> Unit
) : Callback<List<RepetitionDto>> {
    override fun onResponse(
        call: Call<List<RepetitionDto>>,
        response: Response<List<RepetitionDto>>
    ) {
        // The raw OkHttp status code is used for every decision below, not Retrofit's isSuccessful
        // alone.
        val requestCode = response.raw().code
        // A 2xx response with an empty body leaves this null, so it is treated as an error.
        val dataNullable = if (response.isSuccessful) response.body() else null

        when {
            Unit::class == List::class && requestCode in 200..299 -> {
                @Suppress("UNCHECKED_CAST")
                callback(Result.success(Unit as List<RepetitionDto>))
            }

            dataNullable == null || requestCode !in 200..299 -> {
                // An unauthorized status is answered immediately, without parsing the body.
                if (requestCode == 401) {
                    callback(Result.failure(AuthenticationError.Unauthorized))
                    return
                }

                // A timeout status has no throwable, hence the null cause.
                if (requestCode == 408) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                    return
                }

                var json: JsonElement?
                var errorMessageString: String?
                val errorResponseString = response.errorBody()?.string()

                // Parse problems are recorded in Crashlytics, and processing continues as if no
                // message existed. Example: a 502 with the body "Bad Gateway" fails to parse and
                // yields ServerError("Bad Gateway", null).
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

                // Any 5xx is reported as a server error before the message content is considered.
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

                // Without a message the status cannot be classified further, so the raw text and
                // JSON are forwarded unchanged.
                if (errorMessageString == null) {
                    callback(
                        Result.failure(
                            NetworkServiceError.InvalidResponse(requestCode, errorResponseString, json, null)
                        ))
                    return
                }

                // The prefix test is case-insensitive. Example: a 403 whose message does not begin
                // with the unauthorized marker yields InvalidResponse(403, body, json, message).
                if (!errorMessageString.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                    callback(Result.failure(NetworkServiceError.InvalidResponse(requestCode, errorResponseString, json, errorMessageString)))
                    return
                }

                // Reached only when the message starts with the unauthorized marker.
                callback(Result.failure(AuthenticationError.Unauthorized))
            }

            else -> {
                callback(Result.success(dataNullable))
            }
        }
    }

    /**
     * A missing response is classified by exception type, and the original throwable is kept
     * inside the error.
     */
    override fun onFailure(call: Call<List<RepetitionDto>>, t: Throwable) {
        when (t) {
            is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            else ->callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }

}
