/*
 * Decides whether to send an already built training delete call once backend availability is
 * known, and turns the outcome into a Result<Unit> for callback. invoke(true) enqueues the call,
 * and invoke(false) fails with BackendServerUnreachable without sending anything. In onResponse
 * the status code and error body are classified into success, authentication, timeout, server or
 * invalid-response errors. onFailure classifies transport exceptions.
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
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds the prepared call and the callback that receives its mapped result. Its (Boolean) -> Unit
 * shape matches the availability listener used in DeleteTrainingAfterTokenRefresh.
 */
class DeleteTrainingAvailabilityCallback(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>
): (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (isAvailable) {
            // enqueue sends the request asynchronously. A Retrofit Call can run only once, so a
            // second invoke(true) on the same instance would throw.
            call.enqueue(object : Callback<Unit> {
                override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                    val code = response.raw().code
                    val respBody =
                        if (response.isSuccessful) response.body() else null

                    @Suppress(
                        "USELESS_IS_CHECK"
                    )
                    // The leading type check always holds, so any 2xx, such as 200 or 204, is a
                    // success regardless of the body. Every non-2xx code goes to the error branch.
                    val result = when {
                        // If the response body is represented by Unit, any 2xx code counts as success.
                        Unit is Unit && code in 200..299 -> Result.success(Unit)

                        // Otherwise a call only succeeds with a 2xx code and a non-null body.
                        respBody == null || code !in 200..299 -> {
                            // If no success codes, see if the issue is that the user is not authorized to perform this operation
                            if (code == 401) {
                                // A 401 becomes Unauthorized and a 408 becomes a Timeout with no
                                // cause. Neither case reads the error body.
                                Result.failure(AuthenticationError.Unauthorized)
                            } else if (code == 408) {
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.Timeout(null)
                                    )
                                )
                            } else {
                                // If not unauthorized, look for a message in the response body, in a field called "message".
                                // This network call could return a value explicitly, representing the error, in which case
                                // surface this error message.
                                var errorResponse: String? = null
                                var jsonRepresentation: JsonElement? = null
                                var castedValue: String? = null
                                // The error body can be consumed only once, so its text is kept in
                                // errorResponse and reused for each error built below.
                                errorResponse = response.errorBody()?.string()
                                // Malformed text makes parsing throw, and a non-object root or a
                                // non-primitive message makes the lookup throw. The exception is
                                // sent to Crashlytics and both parsed fields are reset to null.
                                try {
                                    jsonRepresentation = JsonParser.parseString(errorResponse)
                                    castedValue = jsonRepresentation?.asJsonObject?.get("message")?.asString
                                } catch (err: Throwable) {
                                    Firebase.crashlytics.recordException(err)
                                    jsonRepresentation = null
                                    castedValue = null
                                }

                                // The 5xx check comes before message inspection: a 500 with
                                // {"message":"x"} yields ServerError(body text, "x").
                                if (code in 500..599) {
                                    Result.failure(NetworkServiceError.ServerError(errorResponse, castedValue))
                                } else if (castedValue != null) {
                                    // Uppercasing both strings makes the prefix match
                                    // case-insensitive. For example, a 403 whose message begins
                                    // with ErrorMessage.UNAUTHORIZED.rawValue becomes
                                    // Unauthorized.
                                    val capitalizedCastedValue = castedValue.uppercase()
                                    val capitalizedRawMessage = ErrorMessage.UNAUTHORIZED.rawValue.uppercase();
                                    if (capitalizedCastedValue.startsWith(capitalizedRawMessage)) {
                                        Result.failure(AuthenticationError.Unauthorized)
                                    } else {
                                        // This branch calls callback itself and then returns,
                                        // bypassing the callback(result) at the end of onResponse.
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.InvalidResponse(
                                                    code,
                                                    errorResponse,
                                                    jsonRepresentation,
                                                    castedValue
                                                )
                                            )
                                        )
                                        return
                                    }
                                } else {
                                    // No readable message was found, so InvalidResponse keeps the
                                    // code, the raw text and any parsed tree.
                                    Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            code,
                                            errorResponse,
                                            jsonRepresentation,
                                            null
                                        )
                                    )
                                }
                            }
                        }
                        else -> Result.success(respBody)
                    }
                    callback(result)
                }

                // No HTTP response arrived here. Host lookup failures and socket timeouts keep
                // their exception as cause inside ConnectionError, and any other throwable becomes
                // Failure.
                override fun onFailure(call: Call<Unit>, t: Throwable) {
                    callback(
                        Result.failure(
                            when(t){
                                is UnknownHostException -> NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                                is SocketTimeoutException -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                                else -> NetworkServiceError.Failure(t)
                            }
                        )
                    )
                }
            })
        } else {
            // The backend was reported unreachable, so the call is never sent and the callback
            // receives BackendServerUnreachable.
            callback(
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable))
            )
        }
    }
}
