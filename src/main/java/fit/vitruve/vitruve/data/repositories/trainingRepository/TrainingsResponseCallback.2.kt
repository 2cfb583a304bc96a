/*
 * Turns a Retrofit trainings response into a Result that is passed to callback exactly once on
 * each path. A 2xx response with a body succeeds. 401 and 408 map to fixed errors without reading
 * the body. Any other status has its error body parsed for a JSON message field, which chooses
 * between server, authentication and invalid-response errors. onFailure maps transport exceptions
 * instead.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class TrainingsResponseCallback(
    private val callback: (Result<List<TrainingDto>>) -> Unit
) : Callback<List<TrainingDto>> {
    override fun onResponse(call: Call<List<TrainingDto>>, response: Response<List<TrainingDto>>) {
        val statusCode = response.raw().code
        // body() is read only when isSuccessful (2xx), so data is null for every other status.
        val data = if (response.isSuccessful) response.body() else null

        when {
            List::class == Unit::class && statusCode in 200..299 -> callback(Result.success(value = Unit as List<TrainingDto>))
            // A 2xx with no body, such as 204, skips this branch and reaches the else branch. No
            // message can be read there, so it ends as InvalidResponse with that status.
            data != null && statusCode in 200..299 -> callback(Result.success(value = response.body()!!))
            statusCode == 401 -> callback(Result.failure(AuthenticationError.Unauthorized))
            // A 408 has no thrown exception to attach, so Timeout gets null as its cause.
            statusCode == 408 -> callback(Result.failure(NetworkServiceError.ConnectionError(failure = ConnectionFailure.Timeout(null))))
            else -> {
                val errorBodyString = response.errorBody()?.string()
                var errorMessage: String? = null
                var jsonObject: JsonElement? = null

                try {
                    val parsedJson = JsonParser.parseString(errorBodyString)
                    jsonObject = parsedJson
                    errorMessage = parsedJson?.asJsonObject?.get("message")?.asString
                }
                catch (T: Throwable) {
                    Firebase.crashlytics.recordException(T)
                    jsonObject = null
                    errorMessage = null
                }

                // Handle error logic based on status code and error message
                when {
                    // 5xx is checked first, so a server error stays ServerError even if its body
                    // carries an unauthorized message.
                    statusCode in 500..599 -> {
                        callback(Result.failure(NetworkServiceError.ServerError(underlyingError = errorBodyString, message = errorMessage)))
                    }
                    errorMessage == null -> {
                        callback(Result.failure(NetworkServiceError.InvalidResponse(statusCode, errorBodyString, jsonObject, errorMessage)))
                    }
                    // This is a case-insensitive prefix match. Any message starting with the
                    // UNAUTHORIZED raw value, in any letter case, is treated like a 401.
                    errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                        callback(Result.failure(AuthenticationError.Unauthorized))
                    }
                    else -> {
                        callback(Result.failure(NetworkServiceError.InvalidResponse(statusCode, errorBodyString, jsonObject,
                            errorMessage
                        )))
                    }
                }
            }
        }
    }
    override fun onFailure(call: Call<List<TrainingDto>>, t: Throwable) {
        // The exception type decides the error. DNS failures become CannotResolveHost, socket
        // timeouts become Timeout with the exception kept, and anything else is wrapped as
        // Failure.
        when(t) {
            is UnknownHostException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(failure = ConnectionFailure.CannotResolveHost(t))))
            }
            is SocketTimeoutException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(failure = ConnectionFailure.Timeout(t))))
            }
            else -> {
                callback(Result.failure(NetworkServiceError.Failure(error = t)))
            }
        }
    }
}
