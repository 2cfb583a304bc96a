/*
 * Maps the outcome of a retried add-records call to a Result for a callback typed Result<Any>.
 * onResponse delivers success for a 2xx response with a body and fixed errors for 401 and 408.
 * Other codes are classified from the JSON error body's message field into server, authentication
 * or invalid-response errors. onFailure maps transport exceptions to connection errors or a
 * generic failure.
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

import kotlin.reflect.KClass

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddRecordsRetryResponseCallback(
    private val callback: (Result<Any>) -> Unit
): Callback<ResponseBody>{
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        val code = response.raw().code
        // For a failed response the body stays null, so only errorBody is consulted below.
        val body = if(response.isSuccessful) response.body() else null

        // No content successful response with <Unit> as body type.
        if (ResponseBody::class as KClass<*> == Unit::class && code in 200..299) {
            callback(Result.success(Unit))
            return
        }else{
            // Successful response and code in range 200..299.
            if(body != null && code in 200..299){
                callback(Result.success(body))
                return
            }
        }

        // Only responses that did not return a success above get here.
        when(code)
        {
            // Unauthorized.
            401 -> {
                callback(Result.failure(AuthenticationError.Unauthorized))
                return
            }

            // Timeout
            408 -> {
                val timeoutError =
                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                callback(Result.failure(timeoutError))
                return
            }

            else -> {
                // The error body can be consumed only once, so its text is kept for parsing and
                // for the error objects.
                val errorBodyString = response.errorBody()?.string()
                // An unparseable body is recorded to Crashlytics and leaves jsonElement null.
                var jsonElement: JsonElement? =
                    try {
                        JsonParser.parseString(errorBodyString)
                    } catch (nonFatal: Throwable) {
                        Firebase.crashlytics.recordException(nonFatal)
                        null
                    }
                val jsonMessage =
                    try {
                        // This throws when the JSON is not an object or message is not readable as
                        // a string; an absent key yields null.
                        jsonElement?.asJsonObject?.get("message")?.asString
                    } catch (nonFatal: Throwable) {
                        Firebase.crashlytics.recordException(nonFatal)
                        // Resetting here means that InvalidResponse gets no element when the JSON
                        // had an unexpected shape.
                        jsonElement = null
                        null
                    }

                // For example, 500 with {"message":"boom"} yields ServerError(body text, "boom"),
                // and no unauthorized check is made for 5xx.
                if(code in 500..599)
                {
                    val serverError = NetworkServiceError.ServerError(
                        errorBodyString,
                        jsonMessage
                    )

                    callback(Result.failure(serverError))
                }
                else // Other errors
                {
                    // For example, 400 with {"code":7} has no message, giving InvalidResponse(400,
                    // body text, element, null).
                    if (jsonMessage == null)
                    {
                        val invalidResponse =
                            NetworkServiceError.InvalidResponse(code, errorBodyString, jsonElement, null)
                        callback(Result.failure(invalidResponse))
                    }
                    else if (jsonMessage.uppercase()
                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()))
                    {
                        // The match is case-insensitive on the prefix: a message beginning with
                        // the UNAUTHORIZED raw value counts as unauthorized.
                        callback(Result.failure(AuthenticationError.Unauthorized))
                    }
                    else
                    {
                        val invalidResponse = NetworkServiceError
                            .InvalidResponse(code,
                                errorBodyString,
                                jsonElement,
                                jsonMessage)
                        callback(Result.failure(invalidResponse))
                    }
                    return
                }
            }
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Checks run in this order: host resolution failure, then socket timeout, then everything
        // else as Failure.
        if( t is UnknownHostException ) {
            val resolutionError =
                NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
            callback(Result.failure(resolutionError))
        }else{
            if( t is SocketTimeoutException){
                val timeoutError =
                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                callback(Result.failure(timeoutError))
            }
            else{
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
