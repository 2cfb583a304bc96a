/*
 * Applies the same reply mapping as DeleteTrainingsCallback and delivers one Result<Unit?> to the
 * wrapped callback for each outcome. A 2xx status yields success(Unit). A 401 yields Unauthorized
 * and a 408 yields a null-cause Timeout, both without reading the body. Any other status is sorted
 * by the JSON "message" in the error body into a server error, a known domain error or a generic
 * invalid response. Transport failures go through onFailure, which never sees a status code.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.DeleteTrainingsError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeleteTrainingsRetryCallback(private val callback: (Result<Unit?>) -> Unit): Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val statusCode = response.raw().code
        val body = if (response.isSuccessful) response.body() else null

        when {
            // A Unit response needs no body, any 2xx status counts as success
            Unit::class == Unit::class && statusCode in 200 until 300 ->
                callback(Result.success(Unit))

            body != null && statusCode in 200 until 300 -> callback(Result.success(body))

            else -> {
                // The status is tested before the body, so a 401 is Unauthorized whatever message
                // the server sent.
                when (statusCode) {
                    401 -> { callback(Result.failure(AuthenticationError.Unauthorized)) }
                    408 -> { callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))) }
                    else -> {
                        // OkHttp allows the error body to be consumed only once, so the text is
                        // captured here and reused below.
                        val errorBodyRaw = response.errorBody()?.string()
                        var errorBodyJson: JsonElement? = null
                        // Any parsing failure drops both the JSON and the message
                        val errorMessage = try {
                            // errorBodyJson is assigned before the message is extracted, so a body
                            // that is a valid JSON object but has no "message" still keeps its
                            // JSON.
                            errorBodyJson = JsonParser.parseString(errorBodyRaw)
                            errorBodyJson?.asJsonObject?.get("message")?.asString
                        } catch (error: Throwable) {
                            Firebase.crashlytics.recordException(error)
                            errorBodyJson = null
                            null
                        }
                        // Any status from 500 through 599 becomes ServerError, even if its message
                        // would match one of the known texts.
                        if(statusCode in 500..599) { callback(Result.failure(
                            NetworkServiceError.ServerError(errorBodyRaw, errorMessage))) }
                        else if(errorMessage == null) {
                            // For example, a 404 whose body has no "message" field ends here with
                            // a null message.
                            callback(Result.failure(
                                NetworkServiceError.InvalidResponse(statusCode, errorBodyRaw, errorBodyJson, null)
                            ))
                        }
                        else {
                            // The unauthorized check comes first, so a message matching both texts
                            // maps to Unauthorized.
                            val optionalError = when {
                                errorMessage.uppercase()
                                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                                        AuthenticationError.Unauthorized
                                // Equality against the raw value as given, after upper-casing only
                                // the message.
                                errorMessage.uppercase() == ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue ->
                                        DeleteTrainingsError.MissingMandatoryFields
                                else -> null
                            }

                            if(optionalError != null) {
                                callback(Result.failure(optionalError))
                            }
                            else {
                                // The parsed message is passed through so callers can show or log
                                // the server's own text.
                                callback(Result.failure(NetworkServiceError.InvalidResponse(statusCode, errorBodyRaw, errorBodyJson, errorMessage)))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Mapping is by exception type only: an UnknownHostException gives CannotResolveHost, a
     * SocketTimeoutException gives Timeout, and everything else gives Failure.
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) = when (t) {
        is UnknownHostException ->
            callback(Result.failure(NetworkServiceError.ConnectionError(
                ConnectionFailure.CannotResolveHost(t))))
        is SocketTimeoutException ->
            callback(Result.failure(NetworkServiceError.ConnectionError(
                ConnectionFailure.Timeout(t))))
        else -> { callback(Result.failure(NetworkServiceError.Failure(t))) }
    }
}
