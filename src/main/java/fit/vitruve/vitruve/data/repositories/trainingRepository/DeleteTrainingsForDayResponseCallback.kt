/*
 * Translates the Retrofit outcome of the bulk delete into a Result for the caller. onResponse
 * treats any 2xx status as success and maps 401 and 408 directly. For other codes it parses the
 * error body as JSON, reads its message field, and picks a server, authentication, missing-fields
 * or invalid-response error. onFailure maps transport exceptions to connection errors by exception
 * type.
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

import kotlin.Result

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class DeleteTrainingsForDayResponseCallback(
    private val callback: (Result<Unit>) -> Unit,
): Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val code = response.raw().code
        val body = if (response.isSuccessful) response.body() else null
        val isSuccessful = when {
            // Both sides are Unit::class, so this branch always applies and success depends only
            // on the status code: 204 with an empty body succeeds, while 302 or 400 fails.
            Unit::class == Unit::class -> code in 200..299
            else -> body != null && code in 200..299
        }
        if (isSuccessful)
            callback(Result.success(Unit))
        else
            callback(Result.failure(
                when (code) {
                    // 401 and 408 are decided by the code alone, before the error body is read.
                    401 -> AuthenticationError.Unauthorized
                    408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                    else -> {
                        // The error body is read once here and reused as the raw text in every
                        // error built below.
                        val errorBodyString = response.errorBody()?.string()
                        var rootJson: JsonElement? = null
                        // A body that is not a JSON object, or whose message is not a primitive,
                        // throws and lands in the catch; a missing message key just yields null.
                        val message = try {
                            rootJson = JsonParser.parseString(errorBodyString)
                            rootJson
                                ?.asJsonObject
                                ?.get("message")
                                ?.asString
                        } catch (cause: Throwable) {
                            Firebase.crashlytics.recordException(cause)
                            // rootJson is cleared so a parsed tree is not passed on when
                            // extracting the message failed; for example, a JSON array body gives
                            // both rootJson and message as null.
                            rootJson = null
                            null
                        }
                        when {
                            // Every 5xx code becomes ServerError whatever the message says, so the
                            // checks below only see other non-2xx codes.
                            code in 500..599 ->
                                NetworkServiceError.ServerError(errorBodyString, message)
                            message == null -> NetworkServiceError.InvalidResponse(
                                code,
                                errorBodyString,
                                rootJson,
                                null
                            )
                            // Matches when the upper-cased message starts with the upper-cased
                            // UNAUTHORIZED raw value, so letter case and trailing text do not
                            // matter.
                            message.uppercase().startsWith(
                                prefix = ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                            ) -> AuthenticationError.Unauthorized
                            // Here only the message is upper-cased, and it must equal the raw
                            // value exactly as stored.
                            message.uppercase() ==
                                    ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> DeleteTrainingsError.MissingMandatoryFields
                            else -> NetworkServiceError.InvalidResponse(
                                code,
                                errorBodyString,
                                rootJson,
                                message
                            )
                        }
                    }
                }
            ))
    }

    /**
     * Called when no HTTP response arrives: unresolvable hosts and socket timeouts get their own
     * ConnectionFailure cases, and anything else is wrapped in Failure.
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) {
        when (t) {
            is UnknownHostException -> callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                )
            )
            is SocketTimeoutException -> callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                )
            )
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
