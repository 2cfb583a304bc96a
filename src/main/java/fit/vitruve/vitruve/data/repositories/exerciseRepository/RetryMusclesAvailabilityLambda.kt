/*
 * Runs the given muscles call once backend availability is known. An unavailable backend fails the
 * callback with BackendServerUnreachable and nothing is enqueued. Otherwise the call is enqueued,
 * and its response or transport failure is mapped into a Result. The mapping is the same one
 * MusclesTokenResultLambda applies after a token refresh, so both paths report the same error
 * types for the same responses.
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
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class RetryMusclesAvailabilityLambda(
    private val callback: (Result<List<ExerciseMuscle>>) -> Unit,
    private val call: Call<List<ExerciseMuscle>>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            val connectionError = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            callback(Result.failure(connectionError))
            return
        }

        // A Retrofit Call can be executed only once, so invoking this object twice with true for
        // the same call fails on the second enqueue.
        call.enqueue(object : Callback<List<ExerciseMuscle>> {
            override fun onResponse(
                call: Call<List<ExerciseMuscle>>,
                response: Response<List<ExerciseMuscle>>
            ) {
                // Every case keys on the raw HTTP code, and body is read only when Retrofit
                // reports 200..299.
                val httpCode = response.raw().code
                val body = if (response.isSuccessful) response.body() else null

                // Order matters here. 401 and 408 are decided before the error body is read, and a
                // 2xx without a body falls through to the parsing branch.
                callback(when {
                    // Only taken when the expected body type is Unit
                    List::class.java == Unit::class.java && httpCode in 200..299 -> Result.success(Unit as List<ExerciseMuscle>)
                    body != null && httpCode in 200..299 -> Result.success(body)
                    httpCode == 401 -> Result.failure(AuthenticationError.Unauthorized)
                    httpCode == 408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                    else -> {
                        // string() consumes the error body, so it is read once and then passed to
                        // every failure below.
                        val errorBody = response.errorBody()?.string()
                        var json: JsonElement?
                        var errorMessage: String?
                        try {
                            // For a 400 with body {"message":"bad"}, json is that object and
                            // errorMessage is "bad". A null or non-object body throws, is
                            // recorded, and both values become null.
                            json = JsonParser.parseString(errorBody)
                            errorMessage = json?.asJsonObject?.get("message")?.asString
                        } catch (e: Throwable) {
                            Firebase.crashlytics.recordException(e)
                            json = null
                            errorMessage = null
                        }
                        when {
                            // 5xx is checked before the message, so a server error never becomes
                            // Unauthorized.
                            httpCode in 500..599 -> Result.failure(NetworkServiceError.ServerError(errorBody, errorMessage))
                            errorMessage == null -> Result.failure(NetworkServiceError.InvalidResponse(httpCode, errorBody, json, null))
                            // Any casing of UNAUTHORIZED's raw value at the start of the message
                            // maps to AuthenticationError.Unauthorized.
                            errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> Result.failure(AuthenticationError.Unauthorized)
                            else -> Result.failure(NetworkServiceError.InvalidResponse(httpCode, errorBody, json, errorMessage))
                        }
                    }
                })
            }

            // Only transport failures land here, and the Throwable is kept inside each
            // ConnectionError or Failure.
            override fun onFailure(call: Call<List<ExerciseMuscle>>, t: Throwable) =
                callback(Result.failure(when (t) {
                    is UnknownHostException -> NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                    is SocketTimeoutException -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                    else -> NetworkServiceError.Failure(t)
                }))
        })
    }
}
