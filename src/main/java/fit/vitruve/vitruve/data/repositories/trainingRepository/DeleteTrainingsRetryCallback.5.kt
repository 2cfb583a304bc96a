/*
 * Maps the result of a body-less Retrofit call into a Result<Unit> for the given callback, with
 * the same rules as DeleteTrainingsCallback. Retrofit calls onResponse or onFailure once per
 * enqueued call. Status codes are checked first. Other codes have their error body parsed as JSON,
 * and the "message" field picks the error type. Transport exceptions are wrapped by their type.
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

class DeleteTrainingsRetryCallback(
    private val callback: (Result<Unit>) -> Unit
) : Callback<Unit> {

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val code = response.code()
        val body = if (response.isSuccessful) response.body() else null

        when {
            (Unit::class == Unit::class && code in 200..299) -> {
                // Every 2xx code succeeds with Unit, whatever the body contains.
                callback(Result.success(Unit))
            }

            (body != null && code in 200..299) -> {
                callback(Result.success(body))
            }

            (code == 401) -> {
                // A 401 maps straight to unauthorized, and the error body is never read.
                callback(Result.failure(AuthenticationError.Unauthorized))
            }

            (code == 408) -> {
                // A 408 status has no exception behind it, so the timeout cause is null.
                val connectionFailure = ConnectionFailure.Timeout(null)
                callback(Result.failure(NetworkServiceError.ConnectionError(connectionFailure)))
            }

            else -> {
                var error: Throwable? = null
                // Read once and kept, because the error body text can be consumed only a single
                // time.
                val errorBodyString = response.errorBody()?.string()
                var errorJson: JsonElement? = null
                var errorMessage: String? = null

                try {
                    // If the parse or asJsonObject throws, errorJson is reset to null and
                    // errorMessage stays null. Example: a 400 whose body is oops becomes
                    // InvalidResponse(400, "oops", null, null).
                    errorJson = JsonParser.parseString(errorBodyString)
                    // The field is absent when the JSON object has no "message" key, and
                    // errorMessage then stays null.
                    errorMessage = errorJson?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    // Record the JSON parsing error in Firebase Crashlytics
                    Firebase.crashlytics.recordException(e)
                    errorJson = null
                }

                when {
                    (code in 500..599) -> {
                        // Comes before the message checks, so any 5xx becomes a ServerError, even
                        // with an unauthorized message.
                        error = NetworkServiceError.ServerError(errorBodyString, errorMessage)
                    }

                    (errorMessage == null) -> {
                        error = NetworkServiceError.InvalidResponse(code, errorBodyString, errorJson, null)
                    }

                    (errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) -> {
                        // Both sides are upper-cased and compared by prefix, so extra text after
                        // the unauthorized phrase still matches.
                        error = AuthenticationError.Unauthorized
                    }

                    (errorMessage.uppercase() == ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue) -> {
                        // The raw value is not upper-cased, so a match needs that value to be
                        // upper case already.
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
     * Called only when no HTTP response exists, so each case ends in a failure.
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
