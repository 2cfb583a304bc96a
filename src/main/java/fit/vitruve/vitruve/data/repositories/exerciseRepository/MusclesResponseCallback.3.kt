/*
 * Turns the Retrofit outcome of the muscles request into a Result for the stored callback.
 * onResponse handles replies from the server: a 2xx with a non-null body succeeds, and other
 * replies are mapped by status code and by the error body's JSON "message" field to
 * authentication, connection, server or invalid-response errors. onFailure handles transport
 * exceptions, separating host-resolution and timeout failures from the rest. Each path shown calls
 * the callback exactly once.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseMuscle
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MusclesResponseCallback(private val callback: (Result<List<ExerciseMuscle>>) -> Unit) : Callback<List<ExerciseMuscle>>
{
    override fun onResponse(call: Call<List<ExerciseMuscle>>, response: Response<List<ExerciseMuscle>>)
    {
        val statusCode = response.raw().code
        // The body is read only for successful responses, so a 2xx with a null body falls through
        // to the error mapping below.
        val result = if (response.isSuccessful) response.body() else null

        // A Unit response type succeeds on any 2xx status, even without a body
        if (List::class == Unit::class && statusCode in 200 until 300) {
            return callback(Result.success(Unit as List<ExerciseMuscle>))
        }

        if (result != null && statusCode in 200 until 300) {
            return callback(Result.success(result))
        }

        // 401 and 408 are mapped without reading the error body; a 408 yields a Timeout with no
        // underlying exception.
        val error: Throwable = when (statusCode) {
            401 -> AuthenticationError.Unauthorized
            408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
            else -> {
                val errorBody: ResponseBody? = response.errorBody()
                // string() reads the whole body, and an OkHttp body can be read only once, so
                // payload is kept and reused below instead of being read again.
                val payload = errorBody?.string()
                var apiMessage: String? = null
                var jsonResult: JsonElement? = null

                try {
                    jsonResult = JsonParser.parseString(payload)
                    // A missing "message" key leaves apiMessage null; valid JSON that is not an
                    // object makes asJsonObject throw, which the catch below handles.
                    jsonResult?.asJsonObject?.get("message")?.asString?.let { apiMessage = it }
                } catch (error: Throwable) {
                    Firebase.crashlytics.recordException(error)
                    jsonResult = null
                }

                // For example, a 503 with body {"message":"down"} yields ServerError(payload,
                // "down"); 5xx codes never check the message for an unauthorized prefix.
                when (statusCode) {
                    in 500 until 600 -> NetworkServiceError.ServerError(payload, apiMessage)
                    else -> {
                        // For other codes, a message starting with ErrorMessage.UNAUTHORIZED,
                        // compared after uppercase(Locale.ROOT) so device locale casing rules
                        // cannot change the result, becomes Unauthorized; any other message is
                        // sent at once as InvalidResponse, returning before the shared callback.
                        if (apiMessage != null) {
                            if (apiMessage!!.uppercase(Locale.ROOT)
                                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT))
                            ) AuthenticationError.Unauthorized
                            else return callback(
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(statusCode, payload, jsonResult, apiMessage)
                                )
                            )
                        } else {
                            NetworkServiceError.InvalidResponse(statusCode, payload, jsonResult, null)
                        }
                    }
                }
            }
        }

        callback(Result.failure(error))
    }


    override fun onFailure(
        call: Call<List<ExerciseMuscle>>,
        t: Throwable
    ) {
        // UnknownHostException and SocketTimeoutException become connection errors that carry the
        // exception; any other throwable is wrapped in NetworkServiceError.Failure.
        when (t){
            is UnknownHostException -> {
                val error = NetworkServiceError.ConnectionError(
                    ConnectionFailure.CannotResolveHost(t)
                )
                callback(Result.failure(error))
            }
            is SocketTimeoutException -> {
                val error = NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(t)
                )
                callback(Result.failure(error))
            }
            else -> {
                callback(Result.failure(
                    NetworkServiceError.Failure(t)
                ))
            }
        }
    }

}
