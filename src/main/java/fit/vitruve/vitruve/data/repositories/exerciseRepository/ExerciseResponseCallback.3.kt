/*
 * Turns a Retrofit response or transport failure for an exercise request into one Result passed to
 * the caller's callback. onResponse first accepts 2xx responses that have a body. It then maps
 * status codes: 401 becomes Unauthorized, 408 becomes a timeout, 5xx becomes ServerError, and
 * other codes are classified by the error body's JSON "message" field. onFailure maps host-lookup
 * and socket-timeout exceptions to connection errors and wraps anything else. Every path invokes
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExerciseResponseCallback(
    private val callback: ((Result<ExerciseDto>) -> Unit)
) : Callback<ExerciseDto> {

    override fun onResponse(
        call: Call<ExerciseDto>, response: Response<ExerciseDto>
    ) {
        val code = response.raw().code

        // Status is read from the raw OkHttp response, and only 200 through 299 counts as success
        // below; for example, a 204 with no body is not accepted here and falls through to the
        // status mapping.
        val isSuccessful = code in 200..299

        val body = if (response.isSuccessful) {
            response.body()
        } else {
            null
        }

        // Compares the DTO class with Unit; the body-less success shortcut below applies only when
        // they are the same class.
        val isUnit = ExerciseDto::class == Unit::class

        if (isUnit && isSuccessful) {
            @Suppress("UNCHECKED_CAST")
            val unitResponse = Unit as ExerciseDto

            callback(Result.success(unitResponse))

            return
        }

        if (null != body && isSuccessful) {
            callback(Result.success(body))

            return
        }

        // Each branch yields the Result delivered at the end, except the one that reports its own
        // failure and returns early.
        val result: Result<ExerciseDto> = when (code) {
            401 -> {
                Result.failure(AuthenticationError.Unauthorized)
            }

            408 -> {
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
            }

            else -> {
                val responseError = response.errorBody()?.string()
                var element: JsonElement? = null

                var jsonMessage: String? = null

                // Any parse error, including a missing body or one that is not a JSON object, is
                // recorded to Crashlytics and leaves element null, so classification relies on the
                // raw text alone.
                try {
                    element = JsonParser.parseString(responseError)

                    val obj = element?.asJsonObject

                    jsonMessage = obj?.get("message")?.asString
                } catch (jsonError: Throwable) {
                    val crashlytics = Firebase.crashlytics

                    crashlytics.recordException(jsonError)

                    element = null
                }

                // Server errors keep both the raw body and any parsed message, whatever that
                // message says.
                if (code in 500..599) {
                    Result.failure(NetworkServiceError.ServerError(responseError, jsonMessage))
                } else {
                    // For other client errors: with no message the result is InvalidResponse
                    // without one; a message starting with the UNAUTHORIZED value, compared
                    // case-insensitively, becomes Unauthorized; any other message is reported as
                    // InvalidResponse carrying it. For example, a 403 whose message begins with
                    // that value in any letter case is treated like a 401.
                    if (jsonMessage == null) {
                        Result.failure(
                            NetworkServiceError.InvalidResponse(
                                code, responseError, element, null
                            )
                        )
                    } else if (!jsonMessage.uppercase()
                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                    ) {
                        callback(
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    code, responseError, element, jsonMessage
                                )
                            )
                        )

                        return
                    } else {
                        Result.failure(AuthenticationError.Unauthorized)
                    }
                }
            }
        }

        callback(result)
    }

    /**
     * Reached only when no HTTP response arrived; the original exception travels inside the error
     * in every case.
     */
    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                val errorResult: NetworkServiceError =
                    NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))

                callback(Result.failure(errorResult))
            }

            is SocketTimeoutException -> {
                val errorResult: NetworkServiceError =
                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))

                callback(Result.failure(errorResult))
            }

            else -> {
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
