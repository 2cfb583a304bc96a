/*
 * Turns the outcome of a delete-trainings request into a Result for the caller. onResponse maps
 * HTTP status codes into success or typed errors, and for unexpected codes it also reads the
 * message field of the JSON error body. onFailure maps transport exceptions. Each path reaches the
 * callback once.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.DeleteTrainingsError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeleteTrainingsCallback(private val callback: (Result<Unit>) -> Unit) : Callback<Unit> {
    /**
     * Status codes are checked in order: 401 and 408 first, then any 2xx as success, which returns
     * early. Every other code, including 3xx, other 4xx and 5xx, falls through to body parsing.
     */
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        // Map the response code to a result
        val error: Throwable = when (response.raw().code) {
            // Expired or invalid token
            HttpURLConnection.HTTP_UNAUTHORIZED -> AuthenticationError.Unauthorized

            // Server declared request timeout by itself
            HttpURLConnection.HTTP_CLIENT_TIMEOUT -> NetworkServiceError.ConnectionError(
                ConnectionFailure.Timeout(null)
            )

            // Success
            in HttpURLConnection.HTTP_OK..299 -> return callback(Result.success(value = Unit))

            // Use remaining server return for error scenario determination
            else -> {
                // The error body is read into a string once here and may be null, and that value
                // feeds both the parse and the error objects below.
                val errorBody = response.errorBody()?.string()
                var json: JsonElement?
                var errorMessage: String?
                try {
                    // A body that is not JSON, or JSON that is not an object, lands in the catch,
                    // which clears both values so the later branches see no message.
                    json = JsonParser.parseString(errorBody)
                    errorMessage = json?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    json = null
                    errorMessage = null
                    Firebase.crashlytics.recordException(e)
                }
                when {
                    // Server-side failure
                    response.raw().code in HttpURLConnection.HTTP_INTERNAL_ERROR..599 ->
                        NetworkServiceError.ServerError(
                            errorMessage = errorBody,
                            message = errorMessage
                        )

                    // Server errors are tested before this null check. For example, a 503 with a
                    // non-JSON body becomes ServerError with the raw body and a null message, not
                    // InvalidResponse.
                    errorMessage == null -> NetworkServiceError.InvalidResponse(
                        code = response.raw().code,
                        errorBody = errorBody,
                        json = json,
                        statusMessage = errorMessage
                    )

                    // Both sides are uppercased with the root locale, so this prefix match ignores
                    // case.
                    errorMessage.uppercase(Locale.ROOT)
                        .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)) ->
                        AuthenticationError.Unauthorized

                    // Returns directly with a delete-specific error instead of falling through to
                    // the shared failure callback below.
                    errorMessage.uppercase(Locale.ROOT) ==
                            ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue ->
                        return callback(Result.failure(DeleteTrainingsError.MissingMandatoryFields))

                    else -> NetworkServiceError.InvalidResponse(
                        code = response.raw().code,
                        errorBody = errorBody,
                        json = json,
                        statusMessage = errorMessage
                    )
                }
            }
        }
        // Propagate the error
        callback(Result.failure(exception = error))
    }

    // Map transport failures to connection errors
    override fun onFailure(call: Call<Unit>, t: Throwable) {
        // Host-resolution and socket-timeout exceptions become ConnectionError variants that keep
        // the original exception; any other throwable is wrapped as a generic Failure.
        val error = when (t) {
            is UnknownHostException -> NetworkServiceError.ConnectionError(
                connectionFailure =
                ConnectionFailure.CannotResolveHost(cause = t)
            )

            is SocketTimeoutException -> NetworkServiceError.ConnectionError(
                connectionFailure =
                ConnectionFailure.Timeout(cause = t)
            )

            else -> NetworkServiceError.Failure(cause = t)
        }
        callback(Result.failure(exception = error))
    }
}
