/*
 * Turns a Retrofit response for the tags endpoint into a Result for the caller. A 2xx with a body
 * succeeds, and otherwise the status code picks the error: 401 and 408 map straight to fixed
 * errors, and 5xx becomes ServerError. Other codes become InvalidResponse, unless the JSON message
 * marks the request as unauthorised. Transport failures that never produce a response are sorted
 * by exception type in onFailure. The callback is invoked once per response or failure.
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

/**
 * Callback for tags API responses.
 */
class TagsResponseCallback(
    private val callback: (Result<ExerciseTag>) -> Unit
) : Callback<ExerciseTag> {
    /**
     * Reads the status from the raw OkHttp response and takes the body only when the response is
     * successful, so an error payload is never handed out as an ExerciseTag.
     */
    override fun onResponse(
        call: Call<ExerciseTag>,
        response: Response<ExerciseTag>
    ) {
        val code = response.raw().code
        val body = if (response.isSuccessful) {
            response.body()
        } else null

        // A 2xx with a non-null body succeeds. A 204 with no body skips this branch and, having no
        // error message, ends as InvalidResponse with code 204.
        if (body != null && code >= 200 && code < 300) {
            callback.invoke(Result.success(body))
        } else if (ExerciseTag::class.java == Unit::class.java && code in 200..299) {
            // Reached only when the response type is Unit itself, so an empty 2xx still counts as
            // success.
            callback.invoke(Result.success(Unit as ExerciseTag))
        } else {
            when (code) {
                401 -> {
                    // 401 is reported as Unauthorized without reading the error body.
                    callback.invoke(Result.failure(AuthenticationError.Unauthorized))
                }

                408 -> {
                    // An HTTP 408 carries no exception, so Timeout gets null as its cause.
                    callback.invoke(
                        Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                        )
                    )
                }

                else -> {
                    // The error body can be read only once, so it is kept as a string and attached
                    // to the error whatever the parse result.
                    val rawBody = response.errorBody()?.string()
                    var json: JsonElement? = null
                    // Extracts the top-level message string: a body of {"message":"down"} gives
                    // errMsg "down", and a body without that key gives null.
                    val errMsg = try {
                        json = JsonParser.parseString(rawBody)
                        json?.asJsonObject?.get("message")?.asString
                    } catch (err: Throwable) {
                        // Parsing can succeed before reading message throws, for example on a JSON
                        // array body. The exception is recorded, and json is cleared so the error
                        // carries neither json nor message.
                        Firebase.crashlytics.recordException(err)
                        json = null
                        null
                    }
                    // Any 5xx becomes ServerError with the raw body and any extracted message,
                    // even if that message looks unauthorised.
                    if (code in 500..599) {
                        callback.invoke(
                            Result.failure(
                                NetworkServiceError.ServerError(
                                    body = rawBody,
                                    message = errMsg
                                )
                            )
                        )
                    } else {
                        // With no message, for example a 404 with an HTML body, the error keeps
                        // the code, the raw body and any parsed JSON.
                        if (errMsg == null) {
                            callback.invoke(
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        code = code,
                                        body = rawBody,
                                        json = json,
                                        message = null
                                    )
                                )
                            )
                            return
                        }

                        // Compared upper-cased under Locale.ROOT, so the prefix match ignores case
                        // and the device language. A 403 whose message starts with the
                        // unauthorised text becomes Unauthorized.
                        if (errMsg.uppercase(Locale.ROOT).startsWith(
                                ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)
                            )
                        ) {
                            callback.invoke(Result.failure(AuthenticationError.Unauthorized))
                            return
                        }

                        // Any other message is passed through together with the code, the raw body
                        // and the JSON.
                        callback.invoke(
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    code = code,
                                    body = rawBody,
                                    json = json,
                                    message = errMsg
                                )
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Called when no HTTP response arrived, and the exception type picks the connection error.
     */
    override fun onFailure(call: Call<ExerciseTag>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                // A host that cannot be resolved becomes CannotResolveHost, with the exception
                // kept.
                callback.invoke(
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
                // A socket timeout keeps its exception as the Timeout cause, unlike the HTTP 408
                // case.
                callback.invoke(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(t)
                        )
                    )
                )
            }

            else -> {
                // Any other throwable is wrapped as a generic Failure.
                callback.invoke(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }

}
