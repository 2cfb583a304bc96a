/*
 * Maps a Retrofit exercise response to a Result, with a narrower error mapping than
 * ExerciseResponseCallback. A 2xx with a body succeeds, and 401 and 408 map directly. Other codes
 * read the error body and try to take its "message" field. 5xx becomes ServerError, a message
 * starting with the unauthorized text becomes Unauthorized, and every other case becomes
 * InvalidResponse. onFailure sorts transport exceptions the same way ExerciseResponseCallback
 * does.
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

class RetryExerciseResponseCallback(
    private val callback: ((Result<ExerciseDto>) -> Unit)
) : Callback<ExerciseDto> {

    override fun onResponse(
        call: Call<ExerciseDto>, response: Response<ExerciseDto>
    ) {
        val code = response.raw().code

        val isSuccessful = code in 200..299

        val body = if (response.isSuccessful) {
            response.body()
        } else {
            null
        }

        val isUnit = ExerciseDto::class == Unit::class

        if (isUnit && isSuccessful) {
            @Suppress("UNCHECKED_CAST")
            val unitResponse = Unit as ExerciseDto

            callback(Result.success(unitResponse))

            return
        }

        // A 2xx with a null body is not treated as success here. It goes on to the error mapping,
        // so a 204 ends up as InvalidResponse with code 204 and no message.
        if (null != body && isSuccessful) {
            callback(Result.success(body))

            return
        }

        // The when yields one Result, which is delivered once at the end. Only the branch for a
        // message without the unauthorized prefix delivers its own result.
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

                // A body that is not JSON, or not an object, is recorded to Crashlytics. The
                // element is cleared, and jsonMessage stays null because it is assigned only as
                // the last step of the try.
                try {
                    element = JsonParser.parseString(responseError)

                    val obj = element?.asJsonObject

                    jsonMessage = obj?.get("message")?.asString
                } catch (jsonError: Throwable) {
                    val crashlytics = Firebase.crashlytics

                    crashlytics.recordException(jsonError)

                    element = null
                }

                if (code in 500..599) {
                    Result.failure(NetworkServiceError.ServerError(responseError, jsonMessage))
                } else {
                    // Without a parsable message the result is InvalidResponse with a null
                    // message, keeping the code and the raw body.
                    if (jsonMessage == null) {
                        Result.failure(
                            NetworkServiceError.InvalidResponse(
                                code, responseError, element, null
                            )
                        )
                    } else if (!jsonMessage.uppercase()
                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                    ) {
                        // Any other message, such as a 403 whose message does not start with the
                        // unauthorized text, is reported here as InvalidResponse carrying that
                        // message. The return skips the shared callback below, so the callback
                        // fires only once.
                        callback(
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    code, responseError, element, jsonMessage
                                )
                            )
                        )

                        return
                    } else {
                        // The prefix match ignores case on both sides, so a message starting with
                        // the unauthorized text maps to Unauthorized whatever the status code.
                        Result.failure(AuthenticationError.Unauthorized)
                    }
                }
            }
        }

        callback(result)
    }

    /**
     * Transport failures with no HTTP response are split into host resolution, timeout and any
     * other failure.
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
