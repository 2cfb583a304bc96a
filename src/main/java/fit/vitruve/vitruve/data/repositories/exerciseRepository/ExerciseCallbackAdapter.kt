/*
 * Turns the Retrofit reply for one exercise into a Result and hands it to a single callback.
 * onResponse treats a 2xx reply that has a body as success. Every other reply is mapped by its
 * status code and, where one exists, by the "message" field of its JSON error body. onFailure maps
 * transport exceptions, so connection, timeout, server and authentication problems each reach the
 * caller as a distinct error type.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ExerciseCallbackAdapter(
    private val callback: (Result<ExerciseDto>) -> Unit
) : Callback<ExerciseDto> {
    override fun onResponse(
        call: Call<ExerciseDto>,
        response: retrofit2.Response<ExerciseDto>
    ) {
        val callback = this.callback
        val statusCode = response.raw().code
        // The body is read only for successful replies. A 2xx reply with a null body therefore
        // skips the success branch and falls into the error mapping below, where its missing error
        // body leaves the message null.
        val body = if (response.isSuccessful) {
            response.body()
        } else null

        if (ExerciseDto::class == Unit::class && statusCode in 200..299) {
            @Suppress("UNCHECKED_CAST")
            callback(Result.success(Unit as ExerciseDto))
            return
        }
        if (body != null && statusCode in 200..299) {
            callback(Result.success(body))
            return
        }

        // 401 and 408 are decided by status alone, without reading the error body. The 408 timeout
        // has no cause because no exception exists here.
        callback(Result.failure(when (statusCode) {
            // 401 Unauthorized
            401 -> AuthenticationError.Unauthorized
            // Timeout
            408 -> NetworkServiceError.ConnectionError(
                ConnectionFailure.Timeout(null)
            )
            else -> {
                val errorJson = response.errorBody()?.string()
                var data: JsonElement? = null
                val errorMessage = try {
                    data = JsonParser.parseString(errorJson)
                    data?.asJsonObject?.get("message")?.asString
                } catch (error: Throwable) {
                    Firebase.crashlytics.recordException(error)
                    // Reset because data may already hold a parsed element when asJsonObject or
                    // asString throws, as for a JSON array or a non-string message.
                    // InvalidResponse then gets null rather than a half-used parse.
                    data = null
                    null
                }
                when {
                    // Checked before the message, so a 503 becomes ServerError even when its
                    // message would match the unauthorized prefix.
                    statusCode in 500..599 -> NetworkServiceError.ServerError(
                        errorJson,
                        errorMessage
                    )

                    errorMessage == null -> NetworkServiceError.InvalidResponse(
                        statusCode,
                        errorJson,
                        data,
                        null
                    )

                    // Case-insensitive prefix match: a non-5xx reply whose message starts with the
                    // UNAUTHORIZED raw value is treated like a 401.
                    errorMessage
                        .uppercase()
                        .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                        -> AuthenticationError.Unauthorized

                    else -> NetworkServiceError.InvalidResponse(
                        statusCode,
                        errorJson,
                        data,
                        errorMessage
                    )
                }
            }
        }))
    }

    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        // Only failed host lookups and socket timeouts get their own connection errors, and both
        // keep the exception as cause. Any other throwable is wrapped as Failure.
        when (t) {
            is UnknownHostException -> callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.CannotResolveHost(
                            cause = t
                        )
                    )
                )
            )

            is SocketTimeoutException -> callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(cause = t)
                    )
                )
            )

            else -> {
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
