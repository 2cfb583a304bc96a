/*
 * Turns a Retrofit response or transport failure for a spreadsheet request into a single Result
 * for the stored callback. onResponse succeeds only with a non-null body and a 2xx code. Otherwise
 * it maps 401, 408, 5xx and the JSON "message" field of the error body to typed errors. onFailure
 * maps exception types to connection errors. Each path invokes the callback exactly once.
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

import kotlin.Result

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SpreadsheetContentCallback(
    private val callback: (Result<SpreadsheetContent>) -> Unit,
) : Callback<SpreadsheetContent> {

    override fun onResponse(
        call: Call<SpreadsheetContent>,
        response: Response<SpreadsheetContent>,
    ) {
        // isSuccessful covers 2xx codes, so a body is only read from successful responses; error
        // bodies are read separately below.
        val successResponse = if (response.isSuccessful) response.body() else null
        val httpCode = response.raw().code

        // A Unit response type succeeds on any 2xx code, even without a body
        if (SpreadsheetContent::class == Unit::class && httpCode in (200..299)) {
            @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
            callback(Result.success(Unit as SpreadsheetContent))
            return
        }

        // A 2xx response with a null body, such as an empty 204, falls to the else branch and,
        // since no message can be read from it, ends as InvalidResponse carrying that code.
        if (successResponse != null && httpCode in (200..299)) {
            callback(Result.success(successResponse))
        } else {
            val result: Result<SpreadsheetContent>

            // 401 and 408 are mapped before the error body is read, so their bodies are ignored.
            if (httpCode == 401) {
                result = Result.failure(AuthenticationError.Unauthorized)
            } else if (httpCode == 408) {
                result = Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
            } else {
                var json: JsonElement? = null
                var errorDescription: String? = null
                // The same error body text is passed into the ServerError and InvalidResponse
                // objects below.
                val errorMessage = response.errorBody()?.string()

                // Any parse problem, such as a non-JSON body or a JSON value that is not an
                // object, is recorded to Crashlytics and resets both json and errorDescription to
                // null, so later branches see no description.
                try {
                    json = JsonParser.parseString(errorMessage)
                    errorDescription = json?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    Firebase.crashlytics.recordException(e)
                    json = null
                    errorDescription = null
                }

                // Example: a 503 with body {"message":"x"} yields ServerError with the raw body
                // text and "x"; 5xx codes never reach the message matching below.
                if (httpCode in (500..599)) {
                    result = Result.failure(NetworkServiceError.ServerError(errorMessage, errorDescription))
                } else {
                    if (errorDescription != null) {
                        // A description beginning with the unauthorized message, compared
                        // case-insensitively, is treated as an authentication failure even on
                        // codes such as 400 or 403.
                        if (!errorDescription.uppercase(Locale.ROOT)
                                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT))
                        ) {
                            val getSpreadsheetError: Throwable? =
                                when (errorDescription.uppercase(Locale.ROOT)) {
                                    ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> {
                                        GetSpreadsheetError.MissingMandatoryFields
                                    }

                                    ErrorMessage.ERROR_INVALID_FORMAT.rawValue -> {
                                        GetSpreadsheetError.InvalidFormat
                                    }

                                    ErrorMessage.ERROR_NO_TRAININGS_TO_EXPORT.rawValue -> {
                                        GetSpreadsheetError.NoTrainingsToExport
                                    }

                                    else -> null
                                }
                            if (getSpreadsheetError != null) {
                                callback(Result.failure(getSpreadsheetError))
                                return
                            }
                            callback(
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        httpCode,
                                        errorMessage,
                                        json,
                                        errorDescription
                                    )
                                )
                            )
                            return
                        }
                        result = Result.failure(AuthenticationError.Unauthorized)
                    } else {
                        result = Result.failure(
                            NetworkServiceError.InvalidResponse(
                                httpCode,
                                errorMessage,
                                json,
                                null
                            )
                        )
                    }
                }
            }
            callback(result)
        }
    }

    /**
     * Transport failures are classified by exception type: unknown host and socket timeout become
     * connection errors, and anything else is wrapped as a generic Failure.
     */
    override fun onFailure(call: Call<SpreadsheetContent>, t: Throwable) {
        if (t is UnknownHostException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
        } else if (t is SocketTimeoutException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
        } else {
            callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
