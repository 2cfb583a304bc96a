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

typealias TrainingResultCallback = (Result<TrainingWithSetsDto>) -> Unit

/**
 * TrainingResponseCallback - Handles the response for a training request from the backend server.
 *
 * This class implements the `Callback` interface from Retrofit, providing methods to handle both
 * successful and unsuccessful API responses. It wraps the response or error in a `Result` object
 * and passes it to the provided callback.
 */
class TrainingResponseCallback(private val callback: (Result<TrainingWithSetsDto>) -> Unit) :
    Callback<TrainingWithSetsDto> {

    /**
     * Handles a successful or unsuccessful response from the backend server.
     *
     * @param call The `Call` instance associated with this request.
     * @param response The `Response` instance containing the backend server's reply.
     */
    override fun onResponse(call: Call<TrainingWithSetsDto>, response: Response<TrainingWithSetsDto>) {
        // Status comes from the raw HTTP response, so every branch below, success or error, is
        // chosen by this one code.
        val statusCode = response.raw().code
        // The body is read only on success; any non-2xx response leaves this null so it can never
        // be reported as success.
        val retrievedData = if (response.isSuccessful) response.body() else null

        val newResponse: Result<TrainingWithSetsDto> = when {
            TrainingWithSetsDto::class == Unit::class && statusCode in 200..299
             -> Result.success(Unit as TrainingWithSetsDto)

            // A 2xx response with no body (for example 204) does not match here and falls through
            // to error-body parsing.
            retrievedData != null && statusCode in 200..299
             -> Result.success(retrievedData)

            // 401 is mapped straight to Unauthorized without reading the error body.
            statusCode == 401
             -> Result.failure(AuthenticationError.Unauthorized)

            // 408 has no underlying exception, so the timeout carries a null cause.
            statusCode == 408
             -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))

            else -> {
                // The error body can be read only once; this string is reused for parsing and for
                // every error below.
                val errorBodyStr = response.errorBody()?.string()
                var messageEl: JsonElement? = null
                var message: String? = null

                // Any parse failure, including a body that is not a JSON object, is recorded and
                // leaves messageEl null and message possibly null.
                try {
                    messageEl = JsonParser.parseString(errorBodyStr)
                    message = messageEl?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    Firebase.crashlytics.recordException(e)
                    messageEl = null
                }

                when {
                    // 5xx is checked before the message, so server errors keep the raw body even
                    // when no message could be parsed.
                    statusCode in 500..599
                     -> Result.failure(NetworkServiceError.ServerError(errorBodyStr, message))
                    message == null
                    -> Result.failure(
                        NetworkServiceError.InvalidResponse(
                            statusCode,
                            errorBodyStr,
                            messageEl,
                            null
                        )
                    )
                    // Case-insensitive prefix match, so a message starting with the unauthorized
                    // text maps to Unauthorized whatever the status code.
                    message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                        Result.failure(AuthenticationError.Unauthorized)
                    }
                    else -> {
                        // Delivers the result here and returns, so the final invoke below is
                        // skipped for this case.
                        return callback.invoke(
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    statusCode,
                                    errorBodyStr,
                                    messageEl,
                                    message
                                )
                            )
                        )
                    }
                }
            }
        }

        // Each response reaches the callback exactly once.
        callback.invoke(newResponse)
    }

    /**
     * Handles a failure to execute the request.
     *
     * @param call The `Call` instance associated with the request.
     * @param t The `Throwable` instance representing the error.
     */
    override fun onFailure(call: Call<TrainingWithSetsDto>, t: Throwable) {
        // Only host-resolution and socket-timeout failures get specific connection errors;
        // anything else is wrapped as a generic Failure.
        val error = when (t) {
            is UnknownHostException
            -> NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
            is SocketTimeoutException
            -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
            else
            -> NetworkServiceError.Failure(t)
        }

        callback.invoke(Result.failure(error))
    }
}
