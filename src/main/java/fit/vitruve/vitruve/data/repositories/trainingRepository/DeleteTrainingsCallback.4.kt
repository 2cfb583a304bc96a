/*
 * Turns the outcome of a Retrofit call with no response body into one Result<Unit> passed to the
 * given callback. Retrofit calls onResponse when an HTTP response arrives and onFailure when none
 * does, so each enqueued call ends in one callback invocation. Responses are sorted by status code
 * first. For the remaining codes, the error body is parsed as JSON and its "message" field chooses
 * among server, authentication, delete-specific and generic invalid-response errors.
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

class DeleteTrainingsCallback(
    private val callback: (Result<Unit>) -> Unit
) : Callback<Unit> {

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val code = response.code()
        val body = if (response.isSuccessful) response.body() else null

        when {
            (Unit::class == Unit::class && code in 200..299) -> {
                // Any 2xx code counts as success with Unit, whatever the body holds.
                callback(Result.success(Unit))
            }

            (body != null && code in 200..299) -> {
                callback(Result.success(body))
            }

            (code == 401) -> {
                // A 401 is reported as unauthorized before the error body is read.
                callback(Result.failure(AuthenticationError.Unauthorized))
            }

            (code == 408) -> {
                // An HTTP 408 has no exception behind it, so the timeout carries a null cause.
                val connectionFailure = ConnectionFailure.Timeout(null)
                callback(Result.failure(NetworkServiceError.ConnectionError(connectionFailure)))
            }

            else -> {
                var error: Throwable? = null
                // The error body can be read only once, so its text is kept here and reused for
                // parsing and for the error objects.
                val errorBodyString = response.errorBody()?.string()
                var errorJson: JsonElement? = null
                var errorMessage: String? = null

                try {
                    // A body that is not a JSON object makes either the parse or asJsonObject
                    // throw; errorJson is then reset and errorMessage stays null. Example: a 400
                    // with body oops ends as InvalidResponse(400, "oops", null, null).
                    errorJson = JsonParser.parseString(errorBodyString)
                    // A missing "message" key also leaves errorMessage null.
                    errorMessage = errorJson?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    // Record the JSON parsing error in Firebase Crashlytics
                    Firebase.crashlytics.recordException(e)
                    errorJson = null
                }

                when {
                    (code in 500..599) -> {
                        // Checked first, so a 5xx is a ServerError whatever its message says.
                        error = NetworkServiceError.ServerError(errorBodyString, errorMessage)
                    }

                    (errorMessage == null) -> {
                        error = NetworkServiceError.InvalidResponse(code, errorBodyString, errorJson, null)
                    }

                    (errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) -> {
                        // A case-insensitive prefix match, so any message starting with the
                        // unauthorized text counts.
                        error = AuthenticationError.Unauthorized
                    }

                    (errorMessage.uppercase() == ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue) -> {
                        // Only the message is upper-cased here, so this matches only when the raw
                        // value is itself upper case.
                        error = DeleteTrainingsError.MissingMandatoryFields
                    }

                    else -> {
                        error =
                            NetworkServiceError.InvalidResponse(code, errorBodyString, errorJson, errorMessage)
                    }
                }

                callback(Result.failure(error))
            }
        }
    }

    /**
     * Runs when no HTTP response was received, so every branch reports a failure.
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) {

        // Handle different types of errors
        when (t) {
            is UnknownHostException -> {
                // Wrap UnknownHostException in ConnectionError
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.CannotResolveHost(
                                t
                            )
                        )
                    )
                )
            }

            is SocketTimeoutException -> {
                // Wrap SocketTimeoutException in ConnectionError
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            }

            else -> {
                // Handle other generic failures
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
