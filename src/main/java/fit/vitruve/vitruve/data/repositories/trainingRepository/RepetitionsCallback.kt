/*
 * Turns the outcome of a Retrofit request for a list of RepetitionDto into one Result passed to
 * the wrapped callback. onResponse passes the body on as success only when it is non-null and the
 * status is 2xx. Otherwise it classifies the status and any JSON error body into
 * NetworkServiceError or AuthenticationError values. onFailure covers requests that never produced
 * a response, mapping host lookup and socket timeout exceptions to connection errors and anything
 * else to a generic failure.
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
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Represents a callback for the repetitions request.
 * @property callback The callback function to be invoked when the request is complete.
 */
class RepetitionsCallback(
    private val callback: (Result<List<RepetitionDto>>) -> Unit
) : Callback<List<RepetitionDto>> {
    /**
     * Called when a response is received.
     *
     * @param call The call object for the request.
     * @param response The response object for the request.
     */
    override fun onResponse(
        call: Call<List<RepetitionDto>>,
        response: Response<List<RepetitionDto>>
    ) {
        val callback = this.callback

        // Status is read from the raw OkHttp response and drives every later branch, including the
        // error mapping when no body was delivered.
        val httpStatus = response.raw().code
        // Retrofit fills body() only for 2xx responses, and a 204 gives a null body, so that case
        // skips the success path and ends below as InvalidResponse with status 204.
        val result: List<RepetitionDto>? =
            if (response.isSuccessful) response.body() else null

        when (true) {
            true -> when {
                List::class != Unit::class || 200 > httpStatus || httpStatus >= 300 -> Unit
                else -> {
                    callback(Result.success(Unit as List<RepetitionDto>))
                    return
                }
            }
            else -> {}
        }

        when {
            // A non-null body with a 2xx status is the success path; the return keeps the failure
            // callback at the end from also firing.
            result != null -> {
                val r: List<RepetitionDto> = result

                when {
                    200 > httpStatus || httpStatus >= 300 -> Unit
                    else -> {
                        callback(Result.success(r))
                        return
                    }
                }
            }
            else -> {}
        }

        val err = when (httpStatus) {

            // 408 becomes a timeout with no cause, unlike the timeout built in onFailure, which
            // carries the exception.
            408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))

            // 401 is reported as unauthorized without reading the error body.
            401 -> AuthenticationError.Unauthorized

            else -> {
                //Message attempt
                val responseMessage =
                    response.errorBody()?.string()
                var responseMessageJson: JsonElement? = null

                // The error body text is read once and kept both as the raw message and as input
                // for parsing a top-level "message" string.
                val serverErrorMessage =
                    try {
                        responseMessageJson = JsonParser.parseString(responseMessage)

                        responseMessageJson?.asJsonObject?.get("message")?.asString
                    } catch (e: Throwable) {
                        Firebase.crashlytics.recordException(e)
                        // Parsing can succeed before asJsonObject or asString throws, for example
                        // on a JSON array body or a null message, so the parsed value is cleared
                        // rather than passed on half used.
                        responseMessageJson = null

                        null
                    }

                // Any 5xx becomes ServerError whatever the message: a 503 with body
                // {"message":"down"} gives ServerError(that body, "down").
                when (true) {
                    (500 <= httpStatus && 600 > httpStatus) -> {
                        //Server error
                        NetworkServiceError.ServerError(responseMessage, serverErrorMessage)
                    }

                    else ->
                        if (null == serverErrorMessage) {
                            // Non-5xx statuses without a readable message become InvalidResponse
                            // with whatever JSON was parsed, possibly null.
                            NetworkServiceError.InvalidResponse(
                                httpStatus,
                                responseMessage,
                                responseMessageJson,
                                null
                            )
                        } else {
                            when {
                                // A case-insensitive prefix match against
                                // ErrorMessage.UNAUTHORIZED lets a status other than 401, such as
                                // 403, still be reported as Unauthorized.
                                serverErrorMessage
                                    .uppercase(Locale.ROOT)
                                    .startsWith(
                                        ErrorMessage
                                            .UNAUTHORIZED
                                            .rawValue
                                            .uppercase(Locale.ROOT)
                                    ) ->
                                    AuthenticationError.Unauthorized
                                else ->
                                    NetworkServiceError.InvalidResponse(
                                        httpStatus,
                                        responseMessage,
                                        responseMessageJson,
                                        serverErrorMessage
                                    )
                            }
                        }
                }
            }
        }

        callback(Result.failure(err))
    }

    /**
     * Called when the request fails.
     *
     * @param call The call object for the request.
     * @param t The throwable object for the error.
     */
    override fun onFailure(call: Call<List<RepetitionDto>>, t: Throwable) {
        val callback = this.callback
        // Only these two exception types get specific connection errors, each keeping the
        // exception as its cause; everything else, including a cancelled call, becomes
        // NetworkServiceError.Failure.
        when {
            t is UnknownHostException -> {
                val err =
                    NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                callback(Result.failure(err))
            }

            t is SocketTimeoutException -> {
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(
                                t
                            )
                        )
                    )
                )
            }

            else -> {
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
