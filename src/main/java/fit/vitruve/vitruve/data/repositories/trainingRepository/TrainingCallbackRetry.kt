/*
 * Maps a Retrofit training response, or a transport failure, into a Result for the caller exactly
 * as TrainingCallback does; TrainingAvailabilityCallbackRetry enqueues it. A 2xx response with a
 * body succeeds. Other responses are classified by status code, then by the "message" string in
 * the JSON error body. Failed transports are split into host-resolution, timeout and generic
 * errors, and each path invokes the callback once.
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
import fit.vitruve.vitruve.data.models.training.TrainingWithSetsDto
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TrainingCallbackRetry(private val callback: (Result<TrainingWithSetsDto>) -> Unit)
    : Callback<TrainingWithSetsDto> {

        override fun onResponse(
            call: Call<TrainingWithSetsDto>,
            response: Response<TrainingWithSetsDto>
        ) {
            val code = response.raw().code
            // Only successful responses expose a body, so error responses can never reach the
            // success branch.
            val body = if (response.isSuccessful) response.body() else null

            // Calls declared with a Unit result succeed without a body
            if (TrainingWithSetsDto::class == Unit::class && code in 200..299) {
                callback(Result.success(Unit as TrainingWithSetsDto))
                return
            }

            // A 2xx without a body, for example 204, drops into the error mapping. With no error
            // body the parse throws, and the result is InvalidResponse(204, null, null, null).
            if (body != null && code in 200..299) {
                callback(Result.success(body))
                return
            }

            // For 401 and 408 the status code alone decides the error, and the error body is left
            // unread.
            val failure: Throwable = when (code) {
                401 -> AuthenticationError.Unauthorized
                // This timeout has no cause attached, unlike the SocketTimeoutException case in
                // onFailure.
                408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                else -> {
                    val errorBody = response.errorBody()?.string()
                    var element: JsonElement? = null
                    // If the body is not a JSON object, the parser or asJsonObject throws. That
                    // throw is logged to Crashlytics, and element and message both stay null.
                    val message: String? = try {
                        element = JsonParser.parseString(errorBody)
                        element?.asJsonObject?.get("message")?.asString
                    } catch (parseError: Throwable) {
                        Firebase.crashlytics.recordException(parseError)
                        element = null
                        null
                    }

                    when {
                        // Server errors win regardless of message; for example, 500 with
                        // {"message":"boom"} becomes ServerError(body, "boom").
                        code in 500..599 -> NetworkServiceError.ServerError(errorBody, message)
                        // For example, a 400 whose body is plain text gives InvalidResponse(400,
                        // text, null, null).
                        message == null -> NetworkServiceError.InvalidResponse(code, errorBody, element, null)
                        // This is an upper-cased prefix comparison, so the UNAUTHORIZED raw value
                        // matches at the start of a non-5xx message in any letter case.
                        message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                            AuthenticationError.Unauthorized
                        else -> NetworkServiceError.InvalidResponse(code, errorBody, element, message)
                    }
                }
            }

            callback(Result.failure(failure))
        }

    override fun onFailure(call: Call<TrainingWithSetsDto>, t: Throwable) {
        // Subclasses match through is. Every throwable other than these two becomes Failure with
        // the original exception kept.
        when (t) {
            is UnknownHostException -> callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.CannotResolveHost(
                            t
                        )
                    )
                )
            )

            is SocketTimeoutException -> callback(
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
            )

            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
