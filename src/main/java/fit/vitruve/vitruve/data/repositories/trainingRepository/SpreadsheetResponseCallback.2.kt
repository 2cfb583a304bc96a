/*
 * Turns a Retrofit response or transport failure for a spreadsheet request into a Result and
 * passes it to the stored callback exactly once on each path. Successful responses yield the body,
 * and 401 and 408 map directly to errors. Other failures have their error body parsed as JSON so
 * that its message field can select a specific error type.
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

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class SpreadsheetResponseCallback(
    private val callback: (result: Result<SpreadsheetContent>) -> Unit
): Callback<SpreadsheetContent> {
    override fun onResponse(call: Call<SpreadsheetContent>, response: Response<SpreadsheetContent>) {
        val code = response.raw().code
        // An error response never supplies a body, so failed requests fall through to the error
        // mapping.
        val body = if(response.isSuccessful) response.body() else null
        // This branch applies only when the content type is Unit, where success needs no body.
        if(SpreadsheetContent::class == Unit::class && code in 200 until 300) {
            @Suppress("UNCHECKED_CAST")
            callback(Result.success(Unit as SpreadsheetContent))
        } else if(body != null && code in 200 until 300) {
            callback(Result.success(body))
        } else {
            when(code) {
                // 401 and 408 are decided by status code alone, without reading the error body.
                401 -> callback(Result.failure(AuthenticationError.Unauthorized))
                408 -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                else -> {
                    val rawError = response.errorBody()?.string()
                    var error: JsonElement? = null
                    // Any parse or access failure, such as a body that is not a JSON object, is
                    // recorded and leaves both the element and the message null.
                    val message = try {
                        val nonNullError = JsonParser.parseString(rawError)
                        error = nonNullError
                        nonNullError.asJsonObject["message"]?.asString
                    } catch (e: Throwable) {
                        Firebase.crashlytics.recordException(e)
                        error = null
                        null
                    }
                    // Example: a 503 becomes ServerError whatever its message, while a 404 whose
                    // message is "x" matches no known text and ends as InvalidResponse(404, raw,
                    // element, "x").
                    val cause = if(code in 500 until 600) NetworkServiceError.ServerError(rawError, message) else {
                        if (message == null) {
                            NetworkServiceError.InvalidResponse(code, rawError, error, null)
                        } else if(message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                            AuthenticationError.Unauthorized
                        } else {
                            when(message.uppercase()) {
                                ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> GetSpreadsheetError.MissingMandatoryFields
                                ErrorMessage.ERROR_INVALID_FORMAT.rawValue -> GetSpreadsheetError.InvalidFormat
                                ErrorMessage.ERROR_NO_TRAININGS_TO_EXPORT.rawValue -> GetSpreadsheetError.NoTrainingsToExport
                                else -> {
                                    // Returning here skips the shared callback call below, so the
                                    // caller is not notified twice.
                                    callback(Result.failure(NetworkServiceError.InvalidResponse(code, rawError, error, message)))
                                    return@onResponse
                                }
                            }
                        }
                    }
                    callback(Result.failure(cause))
                }
            }
        }
    }

    override fun onFailure(call: Call<SpreadsheetContent>, t: Throwable) {
        // Transport failures are split into an unresolved host, a timeout, and a generic failure
        // that wraps the throwable.
        if(t is UnknownHostException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
        } else if(t is SocketTimeoutException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
        } else {
            callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }

}
