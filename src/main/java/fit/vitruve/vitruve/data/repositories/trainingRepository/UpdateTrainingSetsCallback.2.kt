/*
 * Turns the Retrofit outcome of a training-sets update into a Result<Unit> for the caller's
 * callback. onResponse sorts by HTTP status: any 2xx succeeds, and 401 and 408 map to fixed
 * errors. For other codes it reads the error body, tries to pull a JSON "message" field, and picks
 * a server, authentication or invalid-response error from it. onFailure maps the transport
 * exceptions that prevented any response.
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

class UpdateTrainingSetsCallback(private val callback: (Result<Unit>) -> Unit) : Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val result = kotlin.run<Result<Unit>> {
            val code = response.raw().code
            val body = when {
                response.isSuccessful -> response.body()
                else -> null
            }
            // type is Unit::class, so isUnit is true and any 2xx status succeeds even when the
            // body is empty.
            val type = Unit::class
            val isUnit = type == Unit::class
            if (isUnit && code in 200 until 300) {
                Result.success(Unit)
            } else if (body != null && code in 200 until 300) {
                Result.success(body)
            } else run {
                // 401 and 408 are decided from the status alone; the 408 timeout carries no
                // throwable because no exception occurred.
                return@run when (code) {
                    401 -> Result.failure(AuthenticationError.Unauthorized)
                    408 -> Result.failure(
                        NetworkServiceError.ConnectionError(
                            connectionFailure = ConnectionFailure.Timeout(
                                throwable = null
                            )
                        )
                    )
                    else -> {
                        // The error body is read once as a string, then reused for the JSON parse
                        // and in every error built below.
                        val errorBody = response.errorBody()?.string()

                        var json: JsonElement? = null
                        var fallbackMessage: String? = null
                        // A body that parses but is not a JSON object makes asJsonObject throw,
                        // which leaves json set and fallbackMessage null; an unparseable body
                        // leaves both null.
                        try {
                            json = JsonParser.parseString(errorBody)
                            fallbackMessage =
                                json?.asJsonObject?.get("message")?.asString // Error responses may carry a "message" field
                        } catch (exception: Throwable) {
                            // Ignore json parsing errors
                            Firebase.crashlytics.recordException(exception)
                        }

                        // Any 5xx becomes ServerError whatever the message. For example, a 503
                        // with {"message":"down"} keeps "down" as backendMessage.
                        return@run when (code) {
                            in 500 until 600 -> Result.failure(
                                NetworkServiceError.ServerError(
                                    responseString = errorBody, backendMessage = fallbackMessage
                                )
                            )
                            else -> when (fallbackMessage) {
                                // With no message, the status is reported as InvalidResponse, for
                                // example a 404 whose body has no "message" field.
                                null -> Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        statusCode = code,
                                        responseString = errorBody,
                                        responseObject = json,
                                        backendMessage = null
                                    )
                                )
                                else -> when (fallbackMessage.uppercase()
                                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                    // The match ignores letter case and checks whether the message
                                    // begins with ErrorMessage.UNAUTHORIZED's raw value. Any other
                                    // status, apart from 5xx, 401 and 408, whose message begins
                                    // that way becomes Unauthorized like a 401. Any other message
                                    // is kept on an InvalidResponse.
                                    true -> Result.failure(AuthenticationError.Unauthorized)
                                    else -> Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            statusCode = code,
                                            responseString = errorBody,
                                            responseObject = json,
                                            backendMessage = fallbackMessage
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        // The callback is invoked once per response, after the status has been classified.
        callback(result)
    }

    /**
     * Called when no HTTP response arrived. UnknownHostException maps to CannotResolveHost and
     * SocketTimeoutException maps to Timeout, each keeping the exception; anything else becomes a
     * generic Failure.
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) {
        when (t) {
            is UnknownHostException -> callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        connectionFailure = ConnectionFailure.CannotResolveHost(
                            throwable = t
                        )
                    )
                )
            )
            is SocketTimeoutException -> callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        connectionFailure = ConnectionFailure.Timeout(
                            throwable = t
                        )
                    )
                )
            )
            else -> callback(
                Result.failure(
                    NetworkServiceError.Failure(throwable = t)
                )
            )
        }
    }
}
