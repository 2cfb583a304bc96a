/*
 * Converts the Retrofit outcome of a delete-training request into a Result<Unit> for the caller's
 * callback. onResponse maps status codes, and for errors the parsed error body, to typed failures.
 * onFailure maps transport exceptions to connection or generic failures. Retrofit runs one of the
 * two per enqueued call, and each path invokes the callback once.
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
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class DeleteTrainingResponseCallback(
    private val callback: (Result<Unit>) -> Unit,
): Callback<Unit> {

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        // The status comes from the raw OkHttp response, and any 2xx code matches the first branch
        // below, so no body is ever required for success.
        val code = response.raw().code
        val data = if(response.isSuccessful) response.body() else null
        val result = when {
            // A Unit response succeeds on any 2xx code, even without a body
            code in 200..299 -> Result.success(Unit)
            data != null && code in 200..299 -> Result.success(data)
            else -> {
                // 401 and 408 are decided by code alone, so their error body is never read or
                // parsed.
                when (code) {
                    401 -> Result.failure(AuthenticationError.Unauthorized)
                    408 -> Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(null)
                        )
                    )
                    else -> {
                        var errorMessage: String? = null
                        var jsonError: JsonElement? = null
                        // The error body is read once into errorText, which is reused for the
                        // parse and for every failure built below.
                        val errorText = response.errorBody()?.string()

                        try {
                            jsonError = JsonParser.parseString(errorText)
                            // Only a top-level JSON object yields a message; for example, a body
                            // of [] makes asJsonObject throw IllegalStateException, so both values
                            // end up null.
                            jsonError?.asJsonObject?.let { jsonObject ->
                                val message = jsonObject["message"]
                                errorMessage = message?.asString
                            }
                        } catch (error: Throwable) {
                            // Any parse or conversion error, such as a JSON null message that
                            // cannot be read as a string, is recorded and treated as an unparsed
                            // body.
                            Firebase.crashlytics.recordException(error)
                            jsonError = null
                            errorMessage = null
                        }

                        when {
                            // 5xx is checked before the message, so a 500 whose message reads as
                            // unauthorized still becomes ServerError, not an authentication
                            // failure.
                            code in 500..599 -> Result.failure(
                                NetworkServiceError.ServerError(
                                    errorText,
                                    errorMessage
                                )
                            )
                            errorMessage != null -> {
                                // A message counts as unauthorized when it starts with
                                // ErrorMessage.UNAUTHORIZED's raw value, with both upper-cased in
                                // Locale.ROOT so that neither case nor device locale changes the
                                // match.
                                when (errorMessage?.uppercase(Locale.ROOT)?.startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)) == true) {
                                    true -> Result.failure(AuthenticationError.Unauthorized)
                                    else -> Result.failure(NetworkServiceError.InvalidResponse(
                                        code,
                                        errorText,
                                        jsonError,
                                        errorMessage
                                    ))
                                }
                            }
                            else -> Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    code,
                                    errorText,
                                    jsonError,
                                    null
                                )
                            )
                        }
                    }
                }
            }
        }

        callback(result)
    }

    /**
     * Socket timeouts keep the exception as the cause, unlike the 408 branch, which passes null;
     * unknown hosts become CannotResolveHost, and anything else is wrapped in Failure.
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError( ConnectionFailure.CannotResolveHost( t))))
            }
            is SocketTimeoutException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError( ConnectionFailure.Timeout( t))))
            }
            else -> {
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }

}
