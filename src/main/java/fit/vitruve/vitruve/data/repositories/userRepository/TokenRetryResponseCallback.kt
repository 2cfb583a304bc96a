/*
 * Turns the outcome of the retried migration call into a single Result and hands it to the stored
 * callback. Retrofit invokes either onResponse or onFailure for the enqueued call, and each of
 * those paths calls the callback once. onResponse classifies by status code first and reads the
 * error body only for statuses other than 2xx, 401 and 408. onFailure classifies transport
 * exceptions that happen before any response arrives.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.MigrationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Response callback for the migration request retried after a token refresh.
 *
 * It maps the HTTP response or the transport failure to a [Result] and passes it
 * to the callback, translating known error messages into authentication and
 * migration errors.
 */
internal class TokenRetryResponseCallback(
    private val callback: (Result<Any?>) -> Unit
) : Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        // The status comes from the raw OkHttp response, so it is available even when no body was
        // parsed.
        val statusCode: Int = response.raw().code
        val responseData: Unit? = if (response.isSuccessful) response.body() else null

        // This condition holds for every 2xx status, so any status from 200 to 299 succeeds
        // without looking at the body.
        val result: Result<Unit> = if (Unit::class == Unit::class && statusCode in 200..299) {
            Result.success(Unit)
        } else if (responseData != null && statusCode in 200..299) {
            Result.success(responseData)
        } else {
            when (statusCode) {
                401 -> Result.failure<Unit>(AuthenticationError.Unauthorized)
                408 -> Result.failure<Unit>(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                else -> {
                    // The error body is read as a string once here; the same text is passed along
                    // in every error built below.
                    val stringBody = response.errorBody()?.string()
                    var errorObj: JsonElement? = null
                    var errorMessage: String? = null
                    try {
                        val parsed = JsonParser.parseString(stringBody)
                        // Gson's asJsonObject throws when the body is valid JSON but not an
                        // object, so errorObj stays null in that case; a missing or unparseable
                        // body also leaves both values null.
                        errorMessage = parsed.asJsonObject["message"]?.asString
                        errorObj = parsed
                    } catch (e: Throwable) {
                        Firebase.crashlytics.recordException(e)
                    }

                    // Any 5xx becomes a ServerError regardless of the message, e.g. a 503 whose
                    // JSON message is the UNAUTHORIZED text is still a ServerError.
                    if (statusCode in 500..599) {
                        Result.failure<Unit>(NetworkServiceError.ServerError(stringBody, errorMessage))
                    } else if (errorMessage == null) {
                        Result.failure<Unit>(
                            NetworkServiceError.InvalidResponse(
                                statusCode,
                                stringBody,
                                errorObj,
                                null
                            )
                        )
                    } else {
                        // The match ignores case and only needs a prefix, so extra text after the
                        // UNAUTHORIZED raw value still maps to Unauthorized.
                        if (errorMessage.uppercase(Locale.ROOT)
                                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT))
                        ) {
                            Result.failure<Unit>(AuthenticationError.Unauthorized)
                        } else {
                            // Unlike the prefix check above, these need the uppercased message to
                            // equal the raw value exactly.
                            val authError: Throwable? = when (errorMessage.uppercase(Locale.ROOT)) {
                                ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> MigrationError.MissingValueForUid
                                ErrorMessage.NO_DATA_IN_REALTIME_DB.rawValue -> MigrationError.NoMigrationNeeded
                                else -> null
                            }

                            // A message that matches no known value falls through to
                            // InvalidResponse and keeps the message text.
                            if (authError != null) {
                                Result.failure<Unit>(authError)
                            } else {
                                Result.failure<Unit>(
                                    NetworkServiceError.InvalidResponse(
                                        statusCode,
                                        stringBody,
                                        errorObj,
                                        errorMessage
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
        callback(result)
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        // UnknownHostException and SocketTimeoutException get their own connection errors and keep
        // the exception; every other failure is wrapped as a generic Failure.
        val failureResult: Result<Unit> = if (t is UnknownHostException) {
            Result.failure(
                NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
            )
        } else if (t is SocketTimeoutException) {
            Result.failure(
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(
                        t
                    )
                )
            )
        } else {
            Result.failure(NetworkServiceError.Failure(t))
        }
        callback(failureResult)
    }
}
