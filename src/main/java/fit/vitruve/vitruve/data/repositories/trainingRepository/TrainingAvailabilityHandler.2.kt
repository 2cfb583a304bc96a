/*
 * Continues a training fetch once a backend availability check has answered. If the backend is
 * unreachable, the callback fails with BackendServerUnreachable and the call is never sent. If it
 * is available, the stored Retrofit call is enqueued and its outcome is mapped the same way
 * TrainingAfterTokenRefresh maps its retry: a 2xx with a body succeeds, 401 and 408 are mapped by
 * code, other codes are classified from the parsed error body, and transport exceptions become
 * ConnectionError or Failure.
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
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class TrainingAvailabilityHandler(
    private val callback: (Result<TrainingWithSetsDto>) -> Unit,
    private val call: Call<TrainingWithSetsDto>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            // Returning here keeps the call unsent, so no response callback can follow the
            // failure.
            return
        }
        call.enqueue(object : Callback<TrainingWithSetsDto> {
            override fun onResponse(call: Call<TrainingWithSetsDto>, response: Response<TrainingWithSetsDto>) {
                val statusCode = response.raw().code
                // A body is taken only from a successful response. A 2xx with a null body is
                // therefore handled by the error mapping below.
                val body: TrainingWithSetsDto? = if (response.isSuccessful) response.body() else null

                if (TrainingWithSetsDto::class == Unit::class && statusCode in 200..299) {
                    @Suppress("UNCHECKED_CAST")
                    callback(Result.success(Unit as TrainingWithSetsDto))
                    return
                }

                if (body != null && statusCode in 200..299) {
                    callback(Result.success(body))
                    return
                }

                // 401 and 408 skip the error body entirely. Every other non-success code goes
                // through parsing.
                val error: Throwable = when (statusCode) {
                    401 -> AuthenticationError.Unauthorized
                    408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                    else -> {
                        val rawErrorBody = response.errorBody()?.string()

                        var json: JsonElement? = null
                        var message: String? = null

                        try {
                            // A null, empty or non-object body makes this step throw. The
                            // exception is recorded and message stays null, so the status code
                            // alone picks ServerError or InvalidResponse.
                            json = JsonParser.parseString(rawErrorBody)
                            message = json?.asJsonObject?.get("message")?.asString
                        } catch (e: Throwable) {
                            Firebase.crashlytics.recordException(e)
                            json = null
                        }

                        when {
                            // Server errors are checked first, so a 500 whose message starts with
                            // the unauthorized prefix is still a ServerError. A 400 with that
                            // prefix, compared without regard to case, becomes Unauthorized.
                            statusCode in 500..599 -> NetworkServiceError.ServerError(rawErrorBody, message)
                            message == null -> NetworkServiceError.InvalidResponse(statusCode, rawErrorBody, json, null)
                            message.uppercase()
                                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> AuthenticationError.Unauthorized
                            else -> NetworkServiceError.InvalidResponse(statusCode, rawErrorBody, json, message)
                        }
                    }
                }

                callback(Result.failure(error))
            }

            override fun onFailure(call: Call<TrainingWithSetsDto>, t: Throwable) {
                // Transport exceptions keep their cause: host lookup failures and timeouts go
                // inside ConnectionError, and anything else becomes Failure.
                when (t) {
                    is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
                    is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
                    else -> callback(Result.failure(NetworkServiceError.Failure(t)))
                }
            }
        })
    }
}
