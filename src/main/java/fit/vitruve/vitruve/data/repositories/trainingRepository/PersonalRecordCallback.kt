/*
 * Turns the outcome of an asynchronous Retrofit request for a personal-record value into a Kotlin
 * Result passed to one consumer. onResponse maps HTTP replies: a 2xx with a body succeeds, 401 and
 * 408 map straight to typed errors, and other statuses have their error body parsed for a JSON
 * "message" that picks between server, authentication and invalid-response errors. onFailure maps
 * transport exceptions raised before any reply. Each path calls the consumer once.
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
import fit.vitruve.vitruve.data.models.training.UserPersonalRecordValue
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class PersonalRecordCallback(
    private val callback: (Result<UserPersonalRecordValue>) -> Unit
) : Callback<UserPersonalRecordValue> {

    override fun onResponse(
        call: Call<UserPersonalRecordValue?>,
        response: Response<UserPersonalRecordValue?>
    ) {
        val callbackResult = fun (result: Result<UserPersonalRecordValue>) {
            callback.invoke(result)
        }

        // Status comes from the raw OkHttp response, so it is available for success and error
        // replies alike.
        val statusCode = response.raw().code
        // Only successful replies carry a usable body here; error payloads are read from errorBody
        // further down.
        val bodyExists = if (response.isSuccessful) {
            response.body()
        } else {
            null
        }

        when (UserPersonalRecordValue::class) {
            Unit::class -> when {
                (statusCode in 200..299) -> {
                    val responseBody = Unit as UserPersonalRecordValue

                    callbackResult(
                        Result.success(responseBody)
                    )
                    return
                }
            }
        }

        when {
            // A 2xx reply with a null body does not match and falls through to the error-body
            // branch.
            bodyExists != null && statusCode in 200..299 -> {
                callbackResult(
                    Result.success(bodyExists)
                )
            }
            // 401 is decided before any error body is read, so the server's message is ignored for
            // it.
            statusCode == 401 -> {
                callbackResult(
                    Result.failure(AuthenticationError.Unauthorized)
                )
            }
            // 408 becomes a timeout with no cause, the same shape onFailure uses for a socket
            // timeout.
            statusCode == 408 -> {
                callbackResult(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(
                                null
                            )
                        )
                    )
                )
            }
            else -> {
                // An OkHttp body can be read only once, so this text is reused for parsing and for
                // every error object.
                val errorText = response.errorBody()?.string()
                var errorElement: JsonElement? = null
                // Catches failures both from parsing and from treating the result as an object
                // with a string message; e.g. a 404 with a plain-text body ends as
                // InvalidResponse(404, text, null, null).
                val serverMessage = try {
                    errorElement = JsonParser.parseString(errorText)
                    errorElement?.asJsonObject?.get("message")?.asString
                } catch (throwable: Throwable) {
                    Firebase.crashlytics.recordException(throwable)
                    // A body that parsed but was not an object is passed on as null rather than as
                    // the partial parse.
                    errorElement = null
                    null
                }

                when {
                    (statusCode in 500..599) -> {
                        // Any 5xx becomes ServerError whether or not a message was found; e.g. 503
                        // with {"message":"down"} carries the raw text and "down".
                        callbackResult(
                            Result.failure(
                                NetworkServiceError.ServerError(
                                    errorText,
                                    serverMessage
                                )
                            )
                        )
                    }
                    (serverMessage == null) -> {
                        // Non-5xx errors without a readable message keep the status, raw text and
                        // parsed element.
                        callbackResult(
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    statusCode,
                                    errorText,
                                    errorElement,
                                    null
                                )
                            )
                        )
                    }
                    else -> when {
                        // Case-insensitive prefix match, so e.g. a 403 whose message starts with
                        // the UNAUTHORIZED value still becomes an authentication failure.
                        serverMessage.uppercase().startsWith(
                            ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                        ) -> {
                            callbackResult(
                                Result.failure(AuthenticationError.Unauthorized)
                            )
                        }
                        else -> {
                            callbackResult(
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        statusCode,
                                        errorText,
                                        errorElement,
                                        serverMessage
                                    )
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * No HTTP reply was obtained; the exception type picks the ConnectionFailure variant and stays
     * attached as the cause.
     */
    override fun onFailure(call: Call<UserPersonalRecordValue?>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                callback.invoke(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.CannotResolveHost(
                                t
                            )
                        )
                    )
                )
            }
            is SocketTimeoutException -> {
                callback.invoke(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(
                                t
                            )
                        )
                    )
                )
            }
            else -> {
                // Anything other than a DNS or timeout problem is wrapped as a generic Failure.
                callback.invoke(
                    Result.failure(
                        NetworkServiceError.Failure(
                            t
                        )
                    )
                )
            }
        }
    }
}
