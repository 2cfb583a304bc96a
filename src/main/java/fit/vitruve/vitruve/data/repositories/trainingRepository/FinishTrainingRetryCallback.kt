/*
 * Converts the reply to a retried finish-training request, enqueued by
 * FinishTrainingRetryAvailabilityHandler, into a Result<Unit> for the callback. onResponse treats
 * any 2xx as success and otherwise classifies first by status, then by the JSON message in the
 * error body. onFailure classifies transport exceptions. The branches mirror
 * FinishTrainingCallback, so the two stay consistent only if changed together.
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

class FinishTrainingRetryCallback(
    private val callback: (Result<Unit>) -> Unit
) : Callback<Unit> {

    override fun onResponse(
        call: Call<Unit>,
        response: Response<Unit>
    ) {
        // Raw OkHttp status code; the branches below never look at the Unit body to decide
        // success.
        val statusCode = response.raw().code
        val statusCodeIs2XX = statusCode in 200..299
        val success = response.body().takeIf { response.isSuccessful }

        @Suppress("UNCHECKED_CAST")
        val result = when {
            // The class comparison is always true, so a 2xx such as 204 with no body still yields
            // Unit.
            Unit::class == Unit::class && statusCodeIs2XX -> Unit
            success != null && statusCodeIs2XX -> success
            else -> {
                return callback(
                    when (statusCode) {
                        // These two statuses skip body parsing; the 408 timeout has no exception,
                        // hence the null cause.
                        401 -> Result.failure(AuthenticationError.Unauthorized)
                        408 -> Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                        )

                        else -> {
                            // Consumed into a string once, kept raw for the error objects, and
                            // null when the response has no error body.
                            val errorMessage = response.errorBody()?.string()
                            // Any failure while reading the error body drops both the JSON and its message
                            val (jsonError, jsonMessage) = runCatching<Pair<JsonElement?, String?>> {
                                // Any parse error, or a non-object root such as an array, lands in
                                // getOrElse and empties both values.
                                val jsonElement = JsonParser.parseString(errorMessage)
                                jsonElement to jsonElement?.asJsonObject
                                    ?.get("message")
                                    ?.asString
                            }
                                .getOrElse {
                                    // Logged to Crashlytics only; the callback still receives an
                                    // error built from the raw text.
                                    it
                                        .also(Firebase.crashlytics::recordException)
                                        .let { null to null }
                                }

                            when {
                                // 5xx wins over any message; ServerError and InvalidResponse
                                // arguments are passed by position, so their meaning depends on
                                // each constructor's parameter order.
                                statusCode in 500..599 ->
                                    Result.failure(
                                        NetworkServiceError.ServerError(
                                            errorMessage,
                                            jsonMessage
                                        )
                                    )

                                // A non-5xx reply without a message string becomes InvalidResponse
                                // with a null reason.
                                jsonMessage == null ->
                                    Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            statusCode,
                                            errorMessage,
                                            jsonError,
                                            null
                                        )
                                    )

                                // The prefix test ignores case on both sides, so for example a 403
                                // whose message starts with the UNAUTHORIZED raw value maps to
                                // AuthenticationError.Unauthorized.
                                jsonMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                                    Result.failure(AuthenticationError.Unauthorized)

                                else ->
                                    Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            statusCode,
                                            errorMessage,
                                            jsonError,
                                            jsonMessage
                                        )
                                    )
                            }
                        }
                    }
                )
            }
        }

        // Only the 2xx path gets here, since each error branch returns the callback's result.
        callback(Result.success(result))
    }

    /**
     * Runs when the request produced no HTTP response; host lookup and socket timeout exceptions
     * keep their cause, and everything else becomes Failure.
     */
    override fun onFailure(
        call: Call<Unit>,
        t: Throwable
    ) = callback(
        when (t) {
            is UnknownHostException ->
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.CannotResolveHost(t)
                    )
                )

            is SocketTimeoutException ->
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(t)
                    )
                )

            else ->
                Result.failure(
                    NetworkServiceError.Failure(t)
                )
        }
    )
}
