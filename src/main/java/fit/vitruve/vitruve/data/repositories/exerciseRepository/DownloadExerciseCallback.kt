/*
 * Turns the Retrofit outcome of an exercise download into a Result<Unit> for the caller's
 * callback. onResponse treats any 2xx code as success and maps 401 and 408 directly. For other
 * codes it parses the error body as JSON and uses its message field to pick a server,
 * authentication, known exercise or generic invalid-response error. onFailure maps transport
 * exceptions to connection errors by type.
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
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class DownloadExerciseCallback(
    private val callback: (Result<Unit>) -> Unit,
) : Callback<Unit> {

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val httpCode = response.raw().code
        val baseResponse = if (response.isSuccessful) response.body() else null
        val result = when {
            // Any 2xx code succeeds with Unit without reading the body, so a 204 with no body
            // still yields success.
            Unit::class == Unit::class && httpCode in 200..299 -> Result.success(Unit)
            baseResponse != null && httpCode in 200..299 -> Result.success(baseResponse)
            else -> {
                val error = when {
                    httpCode == 401 -> AuthenticationError.Unauthorized
                    httpCode == 408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                    else -> {
                        val serverMessage = response.errorBody()?.string()
                        var jsonObject: JsonElement? = null
                        var errorString: String? = null
                        // A JSON body that is not an object throws at asJsonObject; the error is
                        // recorded in Crashlytics and both values reset to null. For example, a
                        // 404 whose body is a JSON array ends as InvalidResponse(404, body, null,
                        // null), while an object without a message field keeps the parsed JSON.
                        try {
                            jsonObject = JsonParser.parseString(serverMessage)
                            errorString = jsonObject?.asJsonObject?.get("message")?.asString
                        } catch (error: Throwable) {
                            Firebase.crashlytics.recordException(error)
                            jsonObject = null
                            errorString = null
                        }
                        when {
                            // 5xx is checked first, so a 503 with body {"message":"x"} becomes
                            // ServerError(body, "x") even if the message names a known error.
                            httpCode in 500..599 -> NetworkServiceError.ServerError(serverMessage, errorString)
                            errorString == null -> NetworkServiceError.InvalidResponse(
                                httpCode,
                                serverMessage,
                                jsonObject,
                                null
                            )
                            // A message starting with the UNAUTHORIZED text, compared
                            // case-insensitively, maps to the same error as a 401.
                            errorString.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> AuthenticationError.Unauthorized
                            else -> {
                                // The uppercased message must equal a rawValue exactly; anything
                                // unmatched falls back to an InvalidResponse that keeps the
                                // message.
                                val knownError = when (errorString.uppercase()) {
                                    ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> FetchExercisesError.NotEnoughPermissions()
                                    ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> FetchExercisesError.UserMustBeAthlete()
                                    ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> FetchExercisesError.ErrorCreatingExercise()
                                    else -> null
                                }
                                knownError ?: NetworkServiceError.InvalidResponse(
                                    httpCode,
                                    serverMessage,
                                    jsonObject,
                                    errorString
                                )
                            }
                        }
                    }
                }
                Result.failure(error)
            }
        }
        callback(result)
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        // Host lookup failures and socket timeouts become specific ConnectionFailure cases;
        // everything else is wrapped in NetworkServiceError.Failure.
        when (t) {
            is UnknownHostException -> callback(Result.failure(
                NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
            ))

            is SocketTimeoutException -> callback(Result.failure(
                NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
            ))

            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }

}
