/*
 * Turns the outcome of a Retrofit Call<Unit> into a Result<Unit> for callback. onResponse maps the
 * HTTP status onto success or a typed error, and for other error statuses it also uses the message
 * field of the JSON body. onFailure maps transport exceptions by type. Every branch of each method
 * ends by passing one Result to callback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResponseCallback(private val callback: (Result<Unit>) -> Unit) : Callback<Unit> {

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val result: Result<Unit>

        // Statuses are checked in order: 2xx succeeds, 401 and 408 map directly without reading
        // the body, and every other code falls through to body parsing. For example, a 401 never
        // reaches the message checks.
        when (response.raw().code) {
            in 200..299 -> {
                result = Result.success(Unit)
            }

            HttpURLConnection.HTTP_UNAUTHORIZED -> {
                result = Result.failure(AuthenticationError.Unauthorized)
            }

            HttpURLConnection.HTTP_CLIENT_TIMEOUT -> {
                result = Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(null))
                )
            }

            else -> {
                val status = response.raw().code
                val errorBody = response.errorBody()?.string()
                var errorJson: JsonElement? = null
                var errorMessage: String? = null

                // Reading message throws when the body is not a JSON object or message is not a
                // string, and the catch then drops errorJson. For example, the body "[1]" leaves
                // both errorJson and errorMessage null.
                try {
                    errorJson = JsonParser.parseString(errorBody)
                    errorMessage = errorJson?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    Firebase.crashlytics.recordException(e)
                    errorJson = null
                }

                // Any 5xx becomes a ServerError whatever the message, so a 503 with message "x"
                // still gives ServerError(body, "x").
                if (status in 500..599) {
                    result = Result.failure(NetworkServiceError.ServerError(errorBody, errorMessage))
                } else if (errorMessage == null) {
                    result = Result.failure(NetworkServiceError
                        .InvalidResponse(status, errorBody, errorJson,null))
                } else {
                    // Unauthorized is matched as a case-insensitive prefix, while the other kinds
                    // compare the upper-cased message with each rawValue exactly as written.
                    val errorType = when {
                        errorMessage.uppercase(Locale.ROOT)
                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT))
                        -> AuthenticationError.Unauthorized

                        else -> when (errorMessage.uppercase(Locale.ROOT)) {
                            ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue ->
                                FetchExercisesError.NotEnoughPermissions()
                            ErrorMessage.USER_MUST_BE_ATHLETE.rawValue ->
                                FetchExercisesError.UserMustBeAthlete()
                            ErrorMessage.ERROR_CREATING_EXERCISE.rawValue ->
                                FetchExercisesError.ErrorCreatingExercise()
                            else -> null
                        }
                    }

                    // A message that matches no known kind still fails, as an InvalidResponse that
                    // carries the message.
                    if (errorType != null) {
                        result = Result.failure(errorType)
                    } else {
                        result = Result.failure(NetworkServiceError.InvalidResponse(
                            status, errorBody, errorJson, errorMessage
                        ))
                    }
                }
            }
        }

        callback(result)
    }

    /**
     * Exceptions are matched by type and the first match wins. For example, a
     * SocketTimeoutException becomes ConnectionError(Timeout(t)), and any exception not listed
     * becomes Failure(t).
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(ConnectionFailure
                            .CannotResolveHost(t))
                    )
                )
            }
            is SocketTimeoutException -> {
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(ConnectionFailure
                            .Timeout(t))
                    )
                )
            }
            else -> {
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
