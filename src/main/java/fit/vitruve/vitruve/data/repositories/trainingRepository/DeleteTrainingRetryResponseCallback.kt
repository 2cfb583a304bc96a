/*
 * Maps the Retrofit outcome of a delete-training request to a Result<Unit> passed to the caller's
 * callback. onResponse classifies the HTTP status and, for errors, the error body's JSON message.
 * onFailure classifies transport exceptions. Retrofit calls one of the two per enqueued call, and
 * every path calls the callback exactly once.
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

internal class DeleteTrainingRetryResponseCallback(
    private val callback: (Result<Unit>) -> Unit,
): Callback<Unit> {

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        // The code is taken from the raw OkHttp response; every 2xx status is a success through
        // the first branch, whether or not a body arrived.
        val code = response.raw().code
        val data = if(response.isSuccessful) response.body() else null
        val result = when {
            // A Unit response succeeds on any 2xx code, even without a body
            code in 200..299 -> Result.success(Unit)
            data != null && code in 200..299 -> Result.success(data)
            else -> {
                // For 401 and 408 the status alone decides the failure, and the error body stays
                // unread.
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
                        // The body can be consumed once, so its text is kept in errorText for
                        // parsing and for the failures below.
                        val errorText = response.errorBody()?.string()

                        try {
                            jsonError = JsonParser.parseString(errorText)
                            // A message is taken only from a JSON object; a body such as [] throws
                            // IllegalStateException from asJsonObject and falls through to the
                            // catch.
                            jsonError?.asJsonObject?.let { jsonObject ->
                                val message = jsonObject["message"]
                                errorMessage = message?.asString
                            }
                        } catch (error: Throwable) {
                            // Any parse failure, including a message field holding JSON null, is
                            // recorded, and both parsed values are reset to null.
                            Firebase.crashlytics.recordException(error)
                            jsonError = null
                            errorMessage = null
                        }

                        when {
                            // Server errors win over the message check, so a 503 carrying an
                            // unauthorized-looking message is still reported as ServerError.
                            code in 500..599 -> Result.failure(
                                NetworkServiceError.ServerError(
                                    errorText,
                                    errorMessage
                                )
                            )
                            errorMessage != null -> {
                                // The comparison upper-cases both the message and
                                // ErrorMessage.UNAUTHORIZED's raw value in Locale.ROOT, making the
                                // prefix match case-insensitive and independent of the device
                                // locale.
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
     * A SocketTimeoutException becomes Timeout carrying the exception, whereas a 408 response
     * gives Timeout(null); UnknownHostException becomes CannotResolveHost, and other throwables
     * become Failure.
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
