/*
 * Turns a Retrofit spreadsheet response, or a transport failure, into exactly one Result passed to
 * the callback. A successful body is passed through, and 401 and 408 are mapped directly. For
 * other statuses the error body is parsed as JSON to find a "message" field, which decides between
 * a server error, an authentication error, a known spreadsheet error and a generic invalid
 * response. onFailure sorts transport exceptions by type.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.GetSpreadsheetError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.SpreadsheetContent

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class SpreadsheetResponseCallback(
    private val callback: (Result<SpreadsheetContent>) -> Unit
) : Callback<SpreadsheetContent> {
    override fun onResponse(
        call: Call<SpreadsheetContent>,
        response: Response<SpreadsheetContent>
    ) {
        val statusCode = response.raw().code
        val content = if (response.isSuccessful) response.body() else null
        // A success needs a successful response, a non-null body and a 2xx code. A 204 with no
        // body falls through and, since no message can be extracted, ends as InvalidResponse with
        // status 204.
        if (content != null && statusCode in 200..299) {
            callback(Result.success(content))
            return
        }

        if (statusCode == 401) {
            callback(Result.failure(AuthenticationError.Unauthorized))
            return
        }

        if (statusCode == 408) {
            // An HTTP 408 carries no exception, so the Timeout cause is null, unlike the socket
            // timeout in onFailure.
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
            return
        }

        var jsonElement: JsonElement? = null
        var serverMessage: String? = null

        val message = response.errorBody()?.string()
        // A body that is not a JSON object, or a "message" that is not a primitive, throws here
        // and is caught below.
        try {
            jsonElement = JsonParser.parseString(message)
            serverMessage = jsonElement?.asJsonObject?.get("message")?.asString
        } catch (e: Throwable) {
            // Both values are reset so that an element which parsed but gave no message is not
            // passed on half-filled.
            Firebase.crashlytics.recordException(e)
            jsonElement = null
            serverMessage = null
        }

        // This check comes after parsing so that any server message is included, and it takes
        // precedence over the message-based mapping below.
        if (statusCode in 500..599) {
            callback(
                Result.failure(
                    NetworkServiceError.ServerError(message, serverMessage)
                )
            )
        } else if (serverMessage == null) {
            callback(
                Result.failure(
                    NetworkServiceError.InvalidResponse(
                        statusCode, message, jsonElement, null
                    )
                )
            )
        } else if (
            serverMessage.uppercase(Locale.ROOT)
                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT))
        ) {
            // This is a case-insensitive prefix match, so any message that starts with the
            // unauthorized text maps here.
            callback(Result.failure(AuthenticationError.Unauthorized))
        } else {
            // Only the server message is uppercased before the exact comparison, so a rawValue
            // matches here only in its uppercase form. Unmatched messages fall back to
            // InvalidResponse.
            val error: Throwable? = when(serverMessage.uppercase(Locale.ROOT)) {
                ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue ->
                    GetSpreadsheetError.MissingMandatoryFields
                ErrorMessage.ERROR_INVALID_FORMAT.rawValue ->
                    GetSpreadsheetError.InvalidFormat
                ErrorMessage.ERROR_NO_TRAININGS_TO_EXPORT.rawValue ->
                    GetSpreadsheetError.NoTrainingsToExport
                else -> null
            }
            if (error != null) {
                callback(Result.failure(error))
            } else {
                callback(
                    Result.failure(
                        NetworkServiceError.InvalidResponse(
                            statusCode,
                            message,
                            jsonElement,
                            serverMessage
                        )
                    )
                )
            }
        }
    }

    /**
     * No HTTP response exists here, so the error is classified only by exception type: DNS
     * failure, socket timeout, or anything else as a generic Failure.
     */
    override fun onFailure(call: Call<SpreadsheetContent>, t: Throwable) {
        if (t is UnknownHostException) {
            callback(Result.failure(
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.CannotResolveHost(t)
                )
            ))
        } else if(t is SocketTimeoutException) {
            callback(Result.failure(
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(t)
                )
            ))
        } else {
            callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
