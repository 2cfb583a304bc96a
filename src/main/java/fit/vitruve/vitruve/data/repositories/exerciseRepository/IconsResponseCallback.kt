/*
 * Turns the Retrofit outcome of the icons request into a Result handed to a single callback, once
 * per outcome. onResponse treats a 2xx reply with a non-null body as success. Any other reply
 * becomes a failure, chosen first by status code and then by the JSON error body's "message"
 * field. onFailure handles transport errors where no HTTP reply arrived.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseIconDto

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class IconsResponseCallback(
    private val callback: (Result<List<ExerciseIconDto>>) -> Unit,
) : Callback<List<ExerciseIconDto>> {

    override fun onResponse(call: Call<List<ExerciseIconDto>>, response: Response<List<ExerciseIconDto>>) {
        val httpStatusCode = response.raw().code
        val body: List<ExerciseIconDto>? = if (response.isSuccessful) response.body() else null
        // Unit-typed requests succeed on any 2xx status without a body.
        val nothingSuccess = if (List::class == Unit::class && httpStatusCode in 200..299) {
            @Suppress("UNCHECKED_CAST")
            Unit as List<ExerciseIconDto>
        } else {
            null
        }
        when {
            nothingSuccess != null -> {
                callback(Result.success(nothingSuccess))
            }

            // Both conditions are needed. A 2xx with no body, such as 204, falls through to the
            // error mapping. Retrofit leaves errorBody null for successful replies, so parsing
            // fails and the result is InvalidResponse(204, null, null, null).
            body != null && httpStatusCode in 200..299 -> {
                callback(Result.success(body))
            }

            else -> {
                // 401 and 408 are decided from the status alone, so their error body is never
                // read.
                val result: Result<List<ExerciseIconDto>> = when (httpStatusCode) {
                    401 -> {
                        Result.failure(AuthenticationError.Unauthorized)
                    }

                    // The server answered, so there is no exception to attach to the timeout.
                    408 -> {
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.Timeout(null)
                            )
                        )
                    }

                    else -> {
                        // string() drains the OkHttp body, so it is read once here and the same
                        // string is reused below.
                        val errorBodyString = response.errorBody()?.string()
                        // A missing body, or one that is not a JSON object, throws inside the try;
                        // the exception is recorded to Crashlytics and both values become null. A
                        // 400 with body {"message":"Bad page"} yields that JSON and the message
                        // "Bad page".
                        val (errorJson, message) = try {
                            val json = JsonParser.parseString(errorBodyString)
                            Pair(json, json?.asJsonObject?.get("message")?.asString)
                        } catch (e: Throwable) {
                            Firebase.crashlytics.recordException(e)
                            Pair(null, null)
                        }
                        when {
                            // 5xx is tested before the message, so a server error never becomes
                            // Unauthorized.
                            httpStatusCode in 500..599 -> {
                                Result.failure(NetworkServiceError.ServerError(errorBodyString, message))
                            }

                            message == null -> {
                                Result.failure(NetworkServiceError.InvalidResponse(httpStatusCode, errorBodyString, errorJson, null))
                            }

                            else -> if (!message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                // The prefix test ignores case. A 403 whose message starts with
                                // the UNAUTHORIZED raw value becomes Unauthorized, and any other
                                // message stays in an InvalidResponse.
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        httpStatusCode,
                                        errorBodyString,
                                        errorJson,
                                        message
                                    )
                                )
                            } else {
                                Result.failure(AuthenticationError.Unauthorized)
                            }
                        }
                    }
                }
                callback(result)
            }
        }
    }

    /**
     * Runs when no HTTP reply arrived. DNS failures and socket timeouts keep their cause in a
     * dedicated ConnectionFailure, and everything else is wrapped as Failure.
     */
    override fun onFailure(call: Call<List<ExerciseIconDto>>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.CannotResolveHost(t)
                        )
                    )
                )
            }

            is SocketTimeoutException -> {
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(t)
                        )
                    )
                )
            }

            else -> {
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
