/*
 * Turns the asynchronous outcome of an exercise-tags request into one Result for the callback, and
 * every path below calls it exactly once. onResponse accepts a 2xx with a decoded body as success.
 * It maps 401 and 408 directly. Otherwise it parses the error body as JSON and uses its "message"
 * field to choose between server, authentication and invalid-response errors. onFailure covers
 * requests that produced no HTTP response.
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

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class TagsEnqueueCallback(private val callback: (Result<ExerciseTag>) -> Unit):Callback<ExerciseTag>{
    override fun onResponse(call: Call<ExerciseTag>, response: Response<ExerciseTag>) {
        val statusCode = response.raw().code
        // The body is read only for successful responses, so a failed one never counts as success
        // here.
        val body: ExerciseTag? = if (response.isSuccessful) response.body() else null
        when {
            ExerciseTag::class.java == Unit::class.java && statusCode in 200..299 -> {
                @Suppress("UNCHECKED_CAST")
                val unit = Unit as ExerciseTag
                callback(Result.success(unit))
            }

            // Success needs both a 2xx code and a non-null body. A 204 with no body falls through;
            // having no 5xx code and no message, it ends as InvalidResponse.
            body != null && statusCode in 200..299 -> callback(Result.success(body))
            else -> {
                when (statusCode) {
                    HttpURLConnection.HTTP_UNAUTHORIZED -> {
                        callback(Result.failure(AuthenticationError.Unauthorized))
                    }

                    // A 408 from the server becomes a Timeout with no cause, unlike the transport
                    // timeout in onFailure, which carries its exception.
                    HttpURLConnection.HTTP_CLIENT_TIMEOUT -> {
                        callback(
                            Result.failure(
                                NetworkServiceError.ConnectionError(
                                    ConnectionFailure.Timeout(
                                        null
                                    )
                                )
                            )
                        )
                    }
                    else -> {
                        // Read once into a String, since an OkHttp response body can be consumed
                        // only once.
                        val errorBody: String? = response.errorBody()?.string()
                        var errorMessage: String? = null
                        var jsonObject: JsonElement? = null
                        try {
                            // A body that is not JSON, or JSON that is not an object, throws into
                            // the catch and leaves errorMessage null.
                            val json = JsonParser.parseString(errorBody)
                            jsonObject = json
                            errorMessage = json?.asJsonObject?.get("message")?.asString
                        } catch (e: Throwable) {
                            Firebase.crashlytics.recordException(e)
                            // Reset so that a value parsed before asJsonObject failed is not
                            // handed to InvalidResponse.
                            jsonObject = null
                        }

                        when {
                            // Any 5xx becomes ServerError whatever the body holds. For example, a
                            // 503 with {"message":"down"} gives ServerError(body, "down").
                            statusCode in 500..599 -> callback(
                                Result.failure(
                                    NetworkServiceError.ServerError(
                                        errorBody,
                                        errorMessage
                                    )
                                )
                            )

                            // A non-5xx code without a message, such as a 422 with a plain-text
                            // body, becomes InvalidResponse with a null message.
                            errorMessage == null -> callback(
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        statusCode, errorBody,
                                        jsonObject, null
                                    )
                                )
                            )

                            // A message that starts with the UNAUTHORIZED raw value, compared
                            // case-insensitively under the root locale, counts as Unauthorized
                            // even when the code is, say, 403.
                            errorMessage.uppercase(Locale.ROOT).startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT))
                                -> callback(Result.failure(AuthenticationError.Unauthorized))

                            else
                                 -> callback(
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        statusCode, errorBody,
                                        jsonObject, errorMessage
                                    )
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * The exception type picks which connection error is reported.
     */
    override fun onFailure(call: Call<ExerciseTag>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.CannotResolveHost(
                                t
                            )
                        )
                    )
                )
            }
            is SocketTimeoutException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            }
            else -> {
                // Any other exception is wrapped as a generic Failure.
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
