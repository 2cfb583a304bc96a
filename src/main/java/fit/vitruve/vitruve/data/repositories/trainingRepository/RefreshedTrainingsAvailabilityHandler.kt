/*
 * Finishes a trainings request after the backend availability check. When the backend is
 * unreachable it fails at once; otherwise it enqueues the prepared Retrofit call and turns the
 * outcome into a Result for the caller's callback. A 2xx response with a body passes through
 * unchanged, while HTTP errors and transport failures become AuthenticationError or
 * NetworkServiceError variants. Each path invokes the callback once.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingDto

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RefreshedTrainingsAvailabilityHandler(
    private val callback: (Result<List<TrainingDto>>) -> Unit,
    private val call: Call<List<TrainingDto>>,
) : (Boolean) -> Unit {
    override fun invoke(backendServerIsAvailable: Boolean) {
        // Without the backend the call is never enqueued, so no request is sent.
        if (!backendServerIsAvailable)
            this.callback(
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable))
            )
        else
            this.call.enqueue(object : Callback<List<TrainingDto>> {
                override fun onResponse(
                    call: Call<List<TrainingDto>>,
                    response: Response<List<TrainingDto>>,
                ) {
                    val code = response.raw().code
                    val body = if (response.isSuccessful) response.body() else null
                    // A 2xx with a null body does not return here and falls through to the error
                    // mapping below.
                    if (body != null && code in 200..299) {
                        callback(Result.success(body))
                        return
                    }
                    // A 401 or 408 is decided from the status alone, without reading the error
                    // body.
                    val failure: Throwable = when (code) {
                        401 -> AuthenticationError.Unauthorized
                        408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                        else -> {
                            val errorBody = response.errorBody()?.string()
                            // The backend reports errors as a JSON object with a "message" field
                            val (json, message) = try {
                                val element = JsonParser.parseString(errorBody)
                                element to element?.asJsonObject?.get("message")?.asString
                            } catch (error: Throwable) {
                                Firebase.crashlytics.recordException(error)
                                null to null
                            }
                            when {
                                // Any 5xx becomes ServerError whatever the message says, so a 503
                                // whose message looks like an auth error is still a server error.
                                code in 500..599 -> NetworkServiceError.ServerError(errorBody, message)
                                message == null -> NetworkServiceError.InvalidResponse(code, errorBody, json, null)
                                // The prefix match upper-cases both sides, so a message starting
                                // with the raw value in any letter case maps to Unauthorized.
                                message.uppercase(Locale.ROOT).startsWith(
                                    ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)
                                ) -> AuthenticationError.Unauthorized
                                else -> NetworkServiceError.InvalidResponse(code, errorBody, json, message)
                            }
                        }
                    }
                    callback(Result.failure(failure))
                }

                override fun onFailure(call: Call<List<TrainingDto>>, throwable: Throwable) {
                    // These are failures with no HTTP response: host resolution errors and socket
                    // timeouts get their own ConnectionFailure, and anything else is wrapped as
                    // Failure.
                    val failure: Throwable = when (throwable) {
                        is UnknownHostException ->
                            NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(throwable))
                        is SocketTimeoutException ->
                            NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(throwable))
                        else -> NetworkServiceError.Failure(throwable)
                    }
                    callback(Result.failure(failure))
                }
            })
    }
}
