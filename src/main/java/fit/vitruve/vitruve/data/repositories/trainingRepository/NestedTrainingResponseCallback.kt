/*
 * Turns the outcome of an asynchronous training request into a Result and hands it to callback
 * once per response or failure. onResponse maps HTTP status codes, and for other errors the JSON
 * error body's message field, to AuthenticationError or NetworkServiceError variants. onFailure
 * maps transport exceptions. No state is kept between calls.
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

/**
 * NestedTrainingResponseCallback - Handles the response for a training request from the backend server.
 *
 * This class implements the `Callback` interface from Retrofit, providing methods to handle both
 * successful and unsuccessful API responses. It wraps the response or error in a `Result` object
 * and passes it to the provided callback.
 */
class NestedTrainingResponseCallback(private val callback: (Result<TrainingWithSetsDto>) -> Unit) :
    Callback<TrainingWithSetsDto> {

    override fun onResponse(call: Call<TrainingWithSetsDto>, response: Response<TrainingWithSetsDto>) {
        val statusCode = response.raw().code
        val retrievedData = if (response.isSuccessful) response.body() else null

        val newResponse: Result<TrainingWithSetsDto> = when {
            TrainingWithSetsDto::class == Unit::class && statusCode in 200..299 -> Result.success(Unit as TrainingWithSetsDto)
            // A 2xx answer with a null body falls through to the error branches, so a 204 with no
            // body ends as InvalidResponse with no message.
            retrievedData != null && statusCode in 200..299 -> Result.success(retrievedData)
            // A 401 is decided from the status alone, before any body is read.
            statusCode == 401 -> Result.failure(AuthenticationError.Unauthorized)
            statusCode == 408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
            else -> {
                val errorBodyStr = response.errorBody()?.string()
                var messageEl: JsonElement? = null
                var message: String? = null

                // A body that is not a JSON object is recorded, which leaves message null. So is a
                // body whose message is not a string. The status-based cases below then apply.
                try {
                    messageEl = JsonParser.parseString(errorBodyStr)
                    message = messageEl?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    Firebase.crashlytics.recordException(e)
                    messageEl = null
                }

                when {
                    // The 5xx range is checked before the message, so a 503 carrying an
                    // unauthorized message still becomes ServerError.
                    statusCode in 500..599 -> Result.failure(NetworkServiceError.ServerError(errorBodyStr, message))
                    message == null -> Result.failure(
                        NetworkServiceError.InvalidResponse(statusCode, errorBodyStr, messageEl, null)
                    )
                    // This is a case-insensitive prefix match, so a non-401 status such as 403
                    // with that message is still treated as Unauthorized.
                    message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                        Result.failure(AuthenticationError.Unauthorized)
                    else -> return callback(
                        Result.failure(
                            NetworkServiceError.InvalidResponse(statusCode, errorBodyStr, messageEl, message)
                        )
                    )
                }
            }
        }

        // Every onResponse path reaches this line except the InvalidResponse-with-message branch,
        // which calls callback itself and returns.
        callback.invoke(newResponse)
    }

    /**
     * Runs when no HTTP response arrived. Host-resolution failures and socket timeouts become
     * ConnectionError, and anything else becomes a generic Failure.
     */
    override fun onFailure(call: Call<TrainingWithSetsDto>, t: Throwable) {
        val error = when (t) {
            is UnknownHostException -> NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
            is SocketTimeoutException -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
            else -> NetworkServiceError.Failure(t)
        }

        callback.invoke(Result.failure(error))
    }
}
