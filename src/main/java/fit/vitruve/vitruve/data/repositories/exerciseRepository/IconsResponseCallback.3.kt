/*
 * Turns the outcome of an asynchronous Retrofit icons request into a Result and hands it to the
 * callback given at construction. onResponse treats a 2xx response with a body as success. Every
 * other response becomes an AuthenticationError or NetworkServiceError, decided by the status code
 * first and then by the "message" field of the JSON error body. onFailure maps transport
 * exceptions to connection errors. IconsAvailabilityHandler creates it once the backend is
 * reported available.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseIconDto

import java.net.SocketTimeoutException
import java.net.UnknownHostException

class IconsResponseCallback(
    private val callback: (Result<List<ExerciseIconDto>>) -> Unit
) : retrofit2.Callback<List<ExerciseIconDto>> {

    override fun onResponse(call: retrofit2.Call<List<ExerciseIconDto>>, response: retrofit2.Response<List<ExerciseIconDto>>) {
        val statusCode = response.code()
        // Retrofit exposes a body only for successful responses; for errors the payload is read
        // from errorBody below.
        val body = if (response.isSuccessful) response.body() else null
        val result = when {
            // Only a Unit response type may succeed without a body
            List::class == Unit::class && statusCode in 200..299 -> kotlin.Result.success(Unit as List<ExerciseIconDto>)
            body != null && statusCode in 200..299 -> kotlin.Result.success(body)
            else -> kotlin.Result.failure(
                when (statusCode) {
                    // 401 and 408 are decided from the status alone, and the error body is not
                    // read for them.
                    401 -> AuthenticationError.Unauthorized
                    408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                    else -> {
                        // The error body is read once here, and the same string is used both for
                        // parsing and inside the resulting error.
                        val errBody = response.errorBody()?.string()
                        var json: JsonElement? = null
                        val message = try {
                            // A body that is not a JSON object, or whose "message" is not a
                            // primitive, throws on asJsonObject or asString and lands in the
                            // catch; a missing "message" just yields null.
                            json = JsonParser.parseString(errBody)
                            json?.asJsonObject?.get("message")?.asString
                        } catch (e: Throwable) {
                            Firebase.crashlytics.recordException(e)
                            // Resetting json drops a partly usable element: a JSON array body
                            // parses, but asJsonObject then throws, so InvalidResponse gets a null
                            // json.
                            json = null
                            null
                        }
                        when {
                            // 5xx is checked before the message, so a 503 whose message starts
                            // with the unauthorized text is still a ServerError.
                            statusCode in 500..599 -> NetworkServiceError.ServerError(errBody, message)
                            message == null -> NetworkServiceError.InvalidResponse(
                                statusCode,
                                errBody,
                                json,
                                null
                            )
                            else -> when {
                                // Case-insensitive prefix match: any non-5xx status whose message
                                // begins with ErrorMessage.UNAUTHORIZED's raw value maps to
                                // Unauthorized, not only 401.
                                message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> AuthenticationError.Unauthorized
                                else -> NetworkServiceError.InvalidResponse(
                                    statusCode,
                                    errBody,
                                    json,
                                    message
                                )
                            }
                        }
                    }
                }
            )
        }

        // The callback is invoked once per response, carrying either the body or the mapped error.
        callback.invoke(result)
    }

    override fun onFailure(
        call: retrofit2.Call<List<ExerciseIconDto>>,
        t: Throwable
    ) {
        // DNS failures and socket timeouts keep their exception inside ConnectionFailure, unlike
        // the 408 path, which passes null; anything else is wrapped in Failure.
        when (t) {
            is UnknownHostException -> {
                callback(kotlin.Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            }
            is SocketTimeoutException -> {
                callback(kotlin.Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            }
            else -> {
                callback(kotlin.Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }

}
