/*
 * Turns a backend availability flag and a muscle-list request into a Result passed to callback.
 * When invoked with false it reports the backend as unreachable and sends nothing; otherwise it
 * enqueues call and maps the asynchronous Retrofit reply. The HTTP status drives the mapping: 2xx
 * with a list body succeeds, 401 and 408 map directly, and other statuses have their error body
 * parsed as JSON for a message field. Transport exceptions in onFailure are mapped by exception
 * type. Every path invokes callback exactly once.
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

class RetryAvailabilityHandler(
    private val callback: (Result<List<ExerciseMuscle>>) -> Unit,
    private val call: Call<List<ExerciseMuscle>>,
) : (Boolean) -> Unit {
    /**
     * Serves as the callback given to AvailabilityRepository.isAvailable, so available is that
     * repository's verdict on the backend.
     */
    override fun invoke(available: Boolean) {
        if (!available) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }

        call.enqueue(object : Callback<List<ExerciseMuscle>> {
            override fun onResponse(
                call: Call<List<ExerciseMuscle>>,
                response: Response<List<ExerciseMuscle>>
            ) {
                val statusCode = response.raw().code
                // The body is read only for successful replies, so a 2xx reply with a null body is
                // not treated as success and falls through to the error-parsing branch.
                val body = if (response.isSuccessful) response.body() else null

                if (List::class == Unit::class && statusCode in 200..299) {
                    @Suppress("UNCHECKED_CAST")
                    callback(Result.success(Unit as List<ExerciseMuscle>))
                    return
                }

                when {
                    body is List<*> && statusCode in 200..299 -> {
                        @Suppress("UNCHECKED_CAST")
                        callback(Result.success(body as List<ExerciseMuscle>))
                    }
                    // 401 and 408 are mapped before any error-body parsing, so their bodies are
                    // never read.
                    statusCode == 401 -> {
                        callback(Result.failure(AuthenticationError.Unauthorized))
                    }
                    statusCode == 408 -> {
                        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                    }
                    else -> {
                        // Try to parse error response
                        val errorBody = response.errorBody()?.string()
                        var json: JsonElement?
                        var message: String?
                        try {
                            // Any parse failure, including a body whose JSON root is not an
                            // object, lands in the catch below.
                            json = JsonParser.parseString(errorBody)
                            message = json?.asJsonObject?.get("message")?.asString
                        } catch (e: Throwable) {
                            // The exception is recorded but not rethrown, and json and message
                            // become null, so the status alone decides the branch below.
                            Firebase.crashlytics.recordException(e)
                            json = null
                            message = null
                        }

                        when {
                            // 5xx is checked first, so a server error is reported as ServerError
                            // even when its message would match the unauthorized prefix.
                            statusCode in 500..599 -> {
                                callback(Result.failure(NetworkServiceError.ServerError(errorBody, message)))
                            }
                            message == null -> {
                                callback(Result.failure(NetworkServiceError.InvalidResponse(statusCode, errorBody, json, null)))
                            }
                            // This is a case-insensitive prefix match: a 400 whose message starts
                            // with ErrorMessage.UNAUTHORIZED.rawValue in any casing becomes
                            // AuthenticationError.Unauthorized rather than InvalidResponse.
                            message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                callback(Result.failure(AuthenticationError.Unauthorized))
                            }
                            else -> {
                                callback(Result.failure(NetworkServiceError.InvalidResponse(statusCode, errorBody, json, message)))
                            }
                        }
                    }
                }
            }

            override fun onFailure(call: Call<List<ExerciseMuscle>>, t: Throwable) {
                when {
                    // UnknownHostException and SocketTimeoutException get specific
                    // ConnectionFailure kinds, and any other throwable is wrapped unchanged in
                    // Failure.
                    t is UnknownHostException -> {
                        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
                    }
                    t is SocketTimeoutException -> {
                        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
                    }
                    else -> {
                        callback(Result.failure(NetworkServiceError.Failure(t)))
                    }
                }
            }
        })
    }
}
