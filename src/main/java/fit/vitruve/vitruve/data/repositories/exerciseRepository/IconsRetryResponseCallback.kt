/*
 * Maps the response or transport failure of a retried asynchronous icons request to a Result for
 * the callback passed in. A 2xx status with a body succeeds. The statuses 401 and 408 map directly
 * to errors. Any other status has its error body parsed as JSON so that its "message" field can
 * choose between ServerError, Unauthorized and InvalidResponse. onFailure classifies thrown
 * exceptions. IconsRetryAvailabilityHandler creates it when the backend is available.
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

class IconsRetryResponseCallback(
    private val callback: (Result<List<ExerciseIconDto>>) -> Unit
) : retrofit2.Callback<List<ExerciseIconDto>> {

    override fun onResponse(
        call: retrofit2.Call<List<ExerciseIconDto>>,
        response: retrofit2.Response<List<ExerciseIconDto>>
    ) {
        val statusCode = response.code()
        // For non-2xx responses isSuccessful is false, so body stays null and the error payload
        // comes from errorBody instead.
        val body = if (response.isSuccessful) response.body() else null
        val result = when {
            // Only a Unit response type may succeed without a body
            List::class == Unit::class && statusCode in 200..299 -> kotlin.Result.success(Unit as List<ExerciseIconDto>)
            body != null && statusCode in 200..299 -> kotlin.Result.success(body)
            else -> kotlin.Result.failure(

                when (statusCode) {
                    // These two statuses are mapped without touching the error body.
                    401 -> AuthenticationError.Unauthorized
                    408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                    else -> {
                        // The error body stream is read only here; the string is kept for both the
                        // parser and the error object.
                        val errBody = response.errorBody()?.string()
                        var json: JsonElement? = null
                        // message is null when the body has no "message" key, and also when
                        // parsing or the object/string conversion throws, for example on an empty
                        // or non-object body.
                        val message = try {
                            json = JsonParser.parseString(errBody)
                            json?.asJsonObject?.get("message")?.asString
                        } catch (e: Throwable) {
                            Firebase.crashlytics.recordException(e)
                            // json is cleared so that an element which parsed but was not an
                            // object, such as an array, is not passed into InvalidResponse.
                            json = null
                            null
                        }
                        when {
                            // Any 5xx becomes ServerError whatever the message says, because this
                            // branch comes first.
                            statusCode in 500..599 -> NetworkServiceError.ServerError(
                                errBody,
                                message
                            )

                            // A non-5xx status without a usable message is reported as
                            // InvalidResponse with the status, raw body and any parsed json.
                            message == null -> NetworkServiceError.InvalidResponse(
                                statusCode,
                                errBody,
                                json,
                                null
                            )

                            else -> when {
                                // Both sides are uppercased, so for example a 403 whose message
                                // starts with the unauthorized text in any letter case yields
                                // Unauthorized.
                                message.uppercase()
                                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                    AuthenticationError.Unauthorized
                                }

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
        // Exactly one Result reaches the callback for each response.
        callback.invoke(result)
    }

    override fun onFailure(
        call: retrofit2.Call<List<ExerciseIconDto>>,
        t: Throwable
    ) {
        // UnknownHostException maps to CannotResolveHost and SocketTimeoutException to Timeout,
        // both keeping the exception; every other throwable becomes NetworkServiceError.Failure.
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
