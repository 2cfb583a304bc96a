/*
 * Turns the Retrofit outcome of a delete-exercise request into a Result<Unit> and passes it to the
 * stored callback. Transport exceptions become connection or generic network errors depending on
 * their type. Responses are sorted by HTTP status: 401 first, then success, then 408, then 5xx,
 * then every other status. For error statuses the error body is read as text and its JSON
 * "message" field is extracted when present. Parse failures are recorded in Crashlytics instead of
 * being thrown.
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
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class DeleteUserExerciseRetryCallback(
    private val callback: (Result<Unit>) -> Unit
) : Callback<Unit> {
    /**
     * Only DNS-resolution and timeout exceptions get a specific ConnectionFailure; any other
     * throwable is wrapped as a plain Failure.
     */
    override fun onFailure(call: Call<Unit>, throwable: Throwable) {
        callback(
            Result.failure(
                when (throwable) {
                    is UnknownHostException -> NetworkServiceError.ConnectionError(
                        ConnectionFailure.CannotResolveHost(throwable)
                    )
                    is SocketTimeoutException -> NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(throwable)
                    )
                    else -> NetworkServiceError.Failure(throwable)
                }
            )
        )
    }

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        callback(
            if (response.raw().code == 401) {
                Result.failure(AuthenticationError.Unauthorized)
            } else if (Unit::class == Unit::class && response.raw().isSuccessful) {
                Result.success(Unit)
            } else {
                response.body()
                    .takeIf { response.raw().isSuccessful }
                    ?.let { Result.success(it) }
                    ?: when (response.raw().code) {
                        // A 408 carries no exception, so the timeout cause is null.
                        408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                        in 500..599 -> {
                            // errorBody().string() consumes the body, so it is read once and the
                            // raw text is kept alongside the parsed message.
                            val responseError = response.errorBody()?.string()
                            // For example, {"message":"down"} gives "down". A body that is not a
                            // JSON object throws inside the chain and the message becomes null,
                            // while the raw text still reaches ServerError.
                            val responseErrorObj = try {
                                JsonParser.parseString(responseError)
                                    ?.asJsonObject
                                    ?.get("message")
                                    ?.asString
                            } catch (error: Throwable) {
                                Firebase.crashlytics.recordException(error)
                                null
                            }
                            Result.failure(NetworkServiceError.ServerError(responseError, responseErrorObj))
                        }
                        else -> {
                            val responseError = response.errorBody()?.string()
                            // Declared outside the try so the parsed element can be handed to
                            // InvalidResponse.
                            var responseElement: JsonElement? = null
                            val responseErrorObj = try {
                                responseElement = JsonParser.parseString(responseError)
                                responseElement
                                    ?.asJsonObject
                                    ?.get("message")
                                    ?.asString
                            } catch (error: Throwable) {
                                Firebase.crashlytics.recordException(error)
                                // Cleared so that a body which parsed but is not an object with a
                                // string message, such as [1], is reported with no element.
                                responseElement = null
                                null
                            }
                            // Without a message, the result falls back to InvalidResponse with the
                            // status code and raw body, because the Unauthorized check needs a
                            // message to compare.
                            if (responseErrorObj == null) {
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        response.raw().code,
                                        responseError,
                                        responseElement,
                                        responseErrorObj
                                    )
                                )
                            } else if (responseErrorObj.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                Result.failure(AuthenticationError.Unauthorized)
                            } else {
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        response.raw().code,
                                        responseError,
                                        responseElement,
                                        responseErrorObj
                                    )
                                )
                            }
                        }
                    }
            }
        )
    }
}
