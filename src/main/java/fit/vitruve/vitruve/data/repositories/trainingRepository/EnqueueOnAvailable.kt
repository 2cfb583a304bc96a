/*
 * Turns the outcome of a backend availability check into a personal record request and reports the
 * result. When invoked with true, it enqueues the stored Retrofit call. When invoked with false,
 * it reports the backend as unreachable without sending anything. Each response or transport
 * failure is mapped to a single Result for the callback: a 2xx with a body succeeds, 401 and 408
 * are decided by status alone, and other codes are classified from the JSON "message" field of the
 * error body.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.UserPersonalRecordValue
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements (Boolean) -> Unit so it can be passed straight to an availability check as its
 * listener. A Retrofit Call can only be executed once, so a second invoke(true) on the same
 * instance would fail.
 */
class EnqueueOnAvailable(
    private val callback: (Result<UserPersonalRecordValue>) -> Unit,
    private val call: Call<UserPersonalRecordValue>,
): (Boolean) -> Unit {

    /**
     * T is reified so the Unit check below can compare classes at runtime. The callback is
     * crossinline because the anonymous Callback calls it later.
     */
    private inline fun <reified T : Any> enqueue(
        crossinline callback: (Result<T>) -> Unit,
        service: Call<T>
    ) {
        service.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                // The code is taken from the raw response so that successful and error responses
                // are read the same way.
                val statusCode: Int = response.raw().code
                // A 2xx response with no body gives null here and falls through to the else
                // branch, where it ends as an InvalidResponse.
                val responseBody: T? = response.body().takeIf { response.isSuccessful }


                return when {
                    // The unchecked cast holds because this branch needs T to be Unit.
                    T::class == Unit::class && statusCode in 200..299 -> callback(Result.success(Unit as T))
                    statusCode in 200..299 && responseBody != null -> callback(Result.success(responseBody))
                    statusCode == 401 -> callback(Result.failure(AuthenticationError.Unauthorized))
                    statusCode == 408 -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                    else -> {
                        // string() consumes the error body stream, so it is read only once and
                        // reused below.
                        val errorBody: String? = response.errorBody()?.string()
                        var parsedErrorBody: JsonElement? = null
                        // A null body, non-JSON text, or a JSON root that is not an object makes
                        // Gson throw. The exception is recorded and leaves both parsedErrorBody
                        // and errorMessage null.
                        val errorMessage: String? = try {
                            parsedErrorBody = JsonParser.parseString(errorBody)
                            parsedErrorBody.asJsonObject["message"]?.asString
                        } catch (unknownException: Throwable) {
                            Firebase.crashlytics.recordException(unknownException)
                            parsedErrorBody = null
                            null
                        }

                        when {
                            // The 5xx check comes before the message checks, so any 5xx becomes a
                            // ServerError even when no message was parsed.
                            statusCode in 500..599 -> callback(Result.failure(NetworkServiceError.ServerError(errorBody, errorMessage)))
                            errorMessage == null -> callback(Result.failure(NetworkServiceError.InvalidResponse(statusCode, errorBody, parsedErrorBody, null)))
                            // This is a case-insensitive prefix match. For example, a 403 whose
                            // message starts with the UNAUTHORIZED raw value in any letter case
                            // still becomes AuthenticationError.Unauthorized.
                            errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> callback(Result.failure(AuthenticationError.Unauthorized))
                            else -> callback(Result.failure(NetworkServiceError.InvalidResponse(statusCode, errorBody, parsedErrorBody, errorMessage)))
                        }
                    }
                }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                when (t) {
                    is UnknownHostException -> {
                        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
                    }
                    is SocketTimeoutException -> {
                        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
                    }
                    else -> {
                        callback(Result.failure(NetworkServiceError.Failure(t)))
                    }
                }
            }

        })
    }

    /**
     * With false, nothing is sent and the callback gets BackendServerUnreachable.
     */
    override fun invoke(it: Boolean) {
        if (!it) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
            return;
        }

        enqueue(callback, call)
    }
}
