/*
 * Turns the Retrofit outcome of an add-records request into a Result for the caller's callback.
 * onResponse hands a 2xx response with a body through as success. Any other response becomes a
 * typed error: first by status code, then by the "message" field of the JSON error body. onFailure
 * covers transport failures, where no response arrived, and maps the exception type to a
 * connection error. Each path calls the callback once.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import okhttp3.ResponseBody

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class AddRecordsResponseCallback(private val callback: (Result<ResponseBody>) -> Unit) : Callback<ResponseBody> {
    override fun onResponse(
        call: Call<ResponseBody>,
        response: Response<ResponseBody>
    ) {
        // Status code taken from the raw OkHttp response, so it is available whether or not
        // Retrofit parsed a body.
        val statusCode = response.raw().code

        // Non-2xx responses get a null body here, so their details come from errorBody() further
        // down.
        val body: ResponseBody? = if (response.isSuccessful) response.body() else null

        if (ResponseBody::class == Unit::class && (statusCode in 200 until 300)) {
            // If the response is Unit, return a value directly
            callback(Result.success(Unit as ResponseBody))
        } else {
            // A 2xx with no body also lands here. Retrofit gives a null body for 204, errorBody()
            // is then null, and parsing null throws and is caught. The 204 ends as
            // InvalidResponse(204, null, null, null).
            if (body == null || statusCode !in 200 until 300) {
                val error: Throwable
                // 401 and 408 are mapped from the code alone, without reading the error body.
                val res: Result<ResponseBody> = when (statusCode) {
                    401 -> { // Unauthorized
                        error = AuthenticationError.Unauthorized

                        Result.failure(error)
                    }
                    408 -> { // Timeout
                        error = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))

                        Result.failure(error)
                    }
                    else -> {
                        // The error body is read into a string once; the same text feeds the JSON
                        // parse and the error objects.
                        val str = response.errorBody()?.string()

                        var json: JsonElement? = null

                        // errMessage is null when "message" is absent or JSON null. Malformed
                        // JSON, a non-object root, or a non-primitive "message" throws instead,
                        // and the catch also yields null.
                        val errMessage = try {
                            json = JsonParser.parseString(str)

                            json?.asJsonObject?.get("message")?.asString
                        } catch (e: Throwable) {
                            Firebase.crashlytics.recordException(e)

                            // Cleared so a partially processed parse is not attached to the error
                            // when extraction failed.
                            json = null

                            null
                        }

                        // Any 5xx becomes ServerError carrying the raw text and any extracted
                        // message, whatever the message says.
                        when (statusCode) {
                            in 500 until 600 -> {
                                error = NetworkServiceError.ServerError(str, errMessage)

                                Result.failure(error)
                            }
                            else -> {
                                // Without a usable message the error keeps the status code, raw
                                // text and parsed JSON for diagnosis.
                                if (errMessage == null) {
                                    error = NetworkServiceError.InvalidResponse(
                                        statusCode,
                                        str,
                                        json,
                                        null
                                    )

                                    Result.failure(error)
                                } else {
                                    // A case-insensitive prefix match: a 403 whose message begins
                                    // with the UNAUTHORIZED value is reported as Unauthorized,
                                    // like a 401.
                                    if (errMessage.uppercase()
                                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                                    ) {
                                        error = AuthenticationError.Unauthorized

                                        Result.failure(error)
                                    } else {

                                        errMessage.uppercase()
                                        Result.failure(
                                            NetworkServiceError.InvalidResponse(
                                                statusCode,
                                                str,
                                                json,
                                                errMessage
                                            )
                                        )
                                    }
                                }

                            }
                        }
                    }
                }

                // All error branches assign res, and this single call reports it before returning.
                callback(res)

                return
            }

            callback(Result.success(body))
        }
    }

    /**
     * Reached when no HTTP response exists. Unlike the 408 branch, the timeout here keeps the
     * causing exception.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        if (t is UnknownHostException) {
            val error = NetworkServiceError.ConnectionError(
                ConnectionFailure.CannotResolveHost(
                    t
                )
            )
            callback(Result.failure(error))
        } else if (t is SocketTimeoutException) {
            val error = NetworkServiceError.ConnectionError(
                ConnectionFailure.Timeout(
                    t
                )
            )
            callback(Result.failure(error))
        } else {
            val error = NetworkServiceError.Failure(t)
            callback(Result.failure(error))
        }
    }
}
