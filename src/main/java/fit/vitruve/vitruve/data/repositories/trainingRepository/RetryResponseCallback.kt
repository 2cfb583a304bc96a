/*
 * Turns the Retrofit outcome of a retried finish-training call into a Result<Unit> for callback.
 * Any 2xx code is a success. Other codes become typed errors, and the error body's JSON "message"
 * field is used where the status alone does not decide. Transport failures in onFailure are mapped
 * by exception type. Each path calls callback once.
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

internal class RetryResponseCallback(private val callback: (Result<Unit>) -> Unit) : Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val resultCode = response.raw().code
        val value = response.takeIf { it.isSuccessful }?.body()

        // A Unit response needs no body: any 2xx code counts as success
        val result = if (Unit::class == Unit::class && resultCode in 200..299) {
            Result.success(Unit)
        } else if (value != null && resultCode in 200..299) {
            Result.success(value)
        } else {
            // 401 and 408 are decided by status alone, without reading the error body.
            val failure: Throwable = when (resultCode.toInt()) {
                401 -> AuthenticationError.Unauthorized
                408 -> NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(cause = null)
                )

                else -> {
                    val error = response.errorBody()?.string()
                    var jsonElement: JsonElement? = null
                    val message: String? = try {
                        jsonElement = JsonParser.parseString(error)
                        jsonElement?.asJsonObject?.get("message")?.asString
                    } catch (e: Throwable) {
                        // Reached when reading or parsing fails, for example body "[1]", which
                        // parses but fails at asJsonObject. The exception is recorded and
                        // jsonElement is reset, so neither the element nor a message is passed on.
                        Firebase.crashlytics.recordException(e)
                        jsonElement = null
                        null
                    }

                    // Any 5xx becomes ServerError with the raw body and message, for example 503
                    // with {"message":"down"} gives ServerError(body, "down").
                    if (resultCode.toInt() in 500..599) {
                        NetworkServiceError.ServerError(
                            error,
                            message
                        )
                    } else {
                        if (message != null) {
                            // Case-insensitive prefix match, so a non-5xx code whose message
                            // starts with the UNAUTHORIZED value is treated like a 401.
                            val isUnauthorized =
                                message.uppercase().startsWith(
                                    ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                                )
                            if (isUnauthorized) {
                                AuthenticationError.Unauthorized
                            } else {
                                // Reports directly and returns, so the final callback(result) does
                                // not run for this case. For example, 404 with {"message":"Not
                                // found"} yields InvalidResponse(404, body, json, "Not found").
                                callback(
                                    Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            resultCode.toInt(),
                                            error,
                                            jsonElement,
                                            message
                                        )
                                    )
                                )
                                return
                            }
                        } else {
                            // No readable message: InvalidResponse keeps the code, the raw body
                            // and any JSON that parsed as an object.
                            NetworkServiceError.InvalidResponse(
                                resultCode.toInt(),
                                error,
                                jsonElement,
                                null
                            )
                        }
                    }
                }
            }
            Result.failure(failure)
        }

        callback(result)
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        // UnknownHostException maps to CannotResolveHost and SocketTimeoutException to Timeout,
        // both keeping the exception as cause. Anything else becomes a generic Failure.
        val result = when (t) {
            is UnknownHostException ->
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.CannotResolveHost(cause = t)
                )

            is SocketTimeoutException ->
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(cause = t)
                )

            else -> NetworkServiceError.Failure(cause = t)
        }
        callback(Result.failure(result))
    }
}
