/*
 * Turns an availability answer into the single outcome of one exercise-tag request, passed to the
 * callback as a Result. If the backend is reported unreachable, the call is never sent. Otherwise
 * it is enqueued, and the response or transport failure is mapped onto the app's error types. HTTP
 * 401 and 408 map directly and 5xx become server errors. Other codes are sorted by the "message"
 * field of the JSON error body.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseTag

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Wraps the error into a failed result.
internal fun <T> Throwable.asFailure(): Result<T> = Result.failure(this)

/**
 * Each invocation enqueues the wrapped call at most once, and a Retrofit Call can be executed only
 * once, so an instance must not be invoked twice with true.
 */
class AvailabilityEnqueuer(
    private val callback: (Result<ExerciseTag>) -> Unit,
    private val call: Call<ExerciseTag>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable)
            return callback(
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                    .asFailure()
            )
        call.enqueue(object : Callback<ExerciseTag> {
            override fun onResponse(
                call: Call<ExerciseTag>,
                response: Response<ExerciseTag>
            ) {
                val code = response.raw().code
                // The body is read only for successful responses, so a 2xx with a null body is not
                // a success: it falls through to the error mapping and ends as InvalidResponse.
                val body = if (response.isSuccessful) response.body() else null
                val result: Result<ExerciseTag> = if (ExerciseTag::class == Unit::class && code in 200..299)
                    Result.success(Unit as ExerciseTag)
                else
                    body?.takeIf { code in 200..299 }?.let(Result.Companion::success)
                        ?: when (code) {
                            // 401 and 408 are mapped without reading the error body.
                            401 -> AuthenticationError.Unauthorized.asFailure()
                            408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                                .asFailure()
                            else -> {
                                val errorData = response.errorBody()?.string()
                                var errorJson: JsonElement?
                                var errorMessage: String?
                                try {
                                    // A parse failure, including a body that is not a JSON object,
                                    // where asJsonObject throws, is recorded to Crashlytics and
                                    // leaves both the JSON and the message null.
                                    errorJson = JsonParser.parseString(errorData)
                                    errorMessage = errorJson?.asJsonObject?.get("message")?.asString
                                } catch (error: Throwable) {
                                    Firebase.crashlytics.recordException(error)
                                    errorJson = null
                                    errorMessage = null
                                }
                                // Any 5xx, e.g. 503, becomes ServerError with the raw body and
                                // whatever message was found.
                                when (code) {
                                    in 500..599 -> NetworkServiceError.ServerError(
                                        errorData, errorMessage
                                    ).asFailure()
                                    else -> when (errorMessage) {
                                        // A non-5xx error such as 422 whose body has no string
                                        // "message" becomes InvalidResponse with a null message.
                                        null -> NetworkServiceError.InvalidResponse(
                                            code, errorData, errorJson, null
                                        ).asFailure()
                                        else -> when {
                                            // A message that starts with the UNAUTHORIZED raw
                                            // value, in any letter case, maps to the same error as
                                            // a 401; Locale.ROOT keeps the case mapping
                                            // independent of the device language.
                                            errorMessage.uppercase(Locale.ROOT).startsWith(
                                                ErrorMessage.UNAUTHORIZED.rawValue.uppercase(
                                                    Locale.ROOT
                                                )
                                            ) -> AuthenticationError.Unauthorized.asFailure()
                                            else -> return callback(
                                                NetworkServiceError.InvalidResponse(
                                                    code, errorData, errorJson, errorMessage
                                                ).asFailure()
                                            )
                                        }
                                    }
                                }
                            }
                        }
                callback(result)
            }

            override fun onFailure(call: Call<ExerciseTag>, t: Throwable) {
                // Unknown host is checked first, then socket timeout, and any other throwable
                // becomes a generic Failure.
                val result: Result<ExerciseTag> = (t as? UnknownHostException)?.let {
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.CannotResolveHost(it)
                    ).asFailure()
                } ?: (t as? SocketTimeoutException)?.let {
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(it)
                    ).asFailure()
                } ?: NetworkServiceError.Failure(t).asFailure()
                callback(result)
            }
        })
    }

}
