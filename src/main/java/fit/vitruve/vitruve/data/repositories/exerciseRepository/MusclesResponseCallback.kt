/*
 * Turns the asynchronous outcome of a muscles request into one Result for the caller. A 2xx
 * response with a body succeeds. Otherwise the status code and error body become an
 * authentication, server, connection or invalid-response error, using a message field from a JSON
 * error body when one is present. onFailure maps transport exceptions by their type. On every path
 * the caller's callback is called once.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseMuscle

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class MusclesResponseCallback(private val callback: (Result<List<ExerciseMuscle>>) -> Unit) :
    Callback<List<ExerciseMuscle>> {
    override fun onResponse(
        call: Call<List<ExerciseMuscle>>,
        response: Response<List<ExerciseMuscle>>
    ) {
        val statusCode = response.raw().code
        // Null for any non-2xx response, so only successful responses can reach the body branch
        // below; a 2xx response with no body falls through to the error mapping.
        val body = response.body().takeIf { response.isSuccessful }
        // Only set when the expected payload type is Unit, so a body is not required
        val emptyValue = Unit  as? List<ExerciseMuscle>
        val result: Result<List<ExerciseMuscle>> = if (emptyValue != null && statusCode in 200..<300) {
            Result.success(emptyValue)
        } else if (body != null && statusCode in 200..<300) {
            Result.success(body)
        } else {
            // 401 and 408 are mapped from the status code alone, without reading the error body.
            val error = when (statusCode) {
                401 -> AuthenticationError.Unauthorized
                408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                else -> {
                    val errorBody = response.errorBody()?.string()
                    var jsonElement: JsonElement? = null
                    var extractedError: String? = null
                    try {
                        jsonElement = JsonParser.parseString(errorBody)
                        // A message is found only when the body is a JSON object with a top-level
                        // message field; a body that is not an object throws here and leaves
                        // extractedError null.
                        extractedError = jsonElement?.asJsonObject?.get("message")?.asString
                    } catch (jsonException: Throwable) {
                        Firebase.crashlytics.recordException(jsonException)
                        // A failed parse is reported with no JSON element attached.
                        jsonElement = null
                    }

                    // Any 5xx becomes a ServerError whatever the message, e.g. 503 with
                    // {"message":"down"} gives ServerError(body, "down").
                    if (statusCode in 500..599) {
                        NetworkServiceError.ServerError(errorBody, extractedError)
                    } else if (extractedError == null) {
                        NetworkServiceError.InvalidResponse(statusCode, errorBody, jsonElement, null)
                    } else if (extractedError.uppercase()
                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                    ) {
                        AuthenticationError.Unauthorized
                    } else {
                        val error = NetworkServiceError.InvalidResponse(
                            statusCode, errorBody,
                            jsonElement, extractedError
                        )
                        // E.g. 404 with {"message":"Not found"} gives InvalidResponse(404, body,
                        // element, "Not found"); this branch reports directly and returns,
                        // skipping the shared calls below.
                        callback(Result.failure(error))
                        return
                    }
                }
            }
            Result.failure(error)
        }
        callback(result)
    }

    override fun onFailure(call: Call<List<ExerciseMuscle>>, t: Throwable) {
        val error = when (t) {
            is UnknownHostException -> NetworkServiceError.ConnectionError(
                ConnectionFailure.CannotResolveHost(
                    t
                )
            )
            is SocketTimeoutException -> NetworkServiceError.ConnectionError(
                ConnectionFailure.Timeout(
                    t
                )
            )
            else -> NetworkServiceError.Failure(t)
        }
        callback(Result.failure(error))
    }
}
