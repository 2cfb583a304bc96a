/*
 * Reports the outcome of a muscle-list request through the given callback as a Result. It first
 * takes a backend availability flag and enqueues the Retrofit call only when the flag is true. A
 * 2xx response with a non-null body becomes a success, and 401 and 408 become fixed errors. For
 * any other status, the error body is parsed as JSON to find a "message" field, and 5xx codes
 * become ServerError while other codes become InvalidResponse or Unauthorized. Transport failures
 * are split into host resolution, timeout and generic failure, and each path calls the callback
 * exactly once.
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

/**
 * Implements a Boolean-taking function type so it can be passed where an availability listener is
 * expected; the held call is not started until invoke receives true.
 */
internal class MusclesAvailabilityHandler(
    private val callback: (Result<List<ExerciseMuscle>>) -> Unit,
    private val call: Call<List<ExerciseMuscle>>,
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable)
            // When the backend is reported unreachable, the call is never enqueued, so no request
            // is sent.
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        else {
            call.enqueue(object : Callback<List<ExerciseMuscle>> {
                override fun onResponse(
                    call: Call<List<ExerciseMuscle>>,
                    response: Response<List<ExerciseMuscle>>,
                ) {
                    // The code comes from the raw response, so it is known for both success and
                    // error responses.
                    val code = response.raw().code
                    // body stays null for any non-2xx response because body() is not read then. A
                    // 2xx whose body is null also falls through to the status mapping below and
                    // ends as an error there.
                    val body = response.takeIf { it.isSuccessful }?.body()

                    // Only matches when the expected body type is Unit
                    if (null is List<*> && code in 200..<300) {
                        @Suppress("UNCHECKED_CAST")
                        callback(Result.success(Unit as List<ExerciseMuscle>))

                    } else if (body != null && (code in 200..<300)) { // definitely a success response
                        callback(Result.success(body))

                    } else when (code) {
                        // 401 becomes Unauthorized without reading the error body.
                        401 -> callback(Result.failure(AuthenticationError.Unauthorized))
                        // A 408 status is reported as a timeout with no cause, unlike the
                        // onFailure timeout, which carries the exception.
                        408 -> callback(
                            Result.failure(
                                NetworkServiceError.ConnectionError(
                                    ConnectionFailure.Timeout(null)
                                )
                            )
                        )

                        else -> {
                            // The error body is read once into a string, which is kept as raw text
                            // for every error built below.
                            val errorInJson = response.errorBody()?.string()
                            var errorJson: JsonElement? = null
                            // Any problem here lands in the catch, leaving message null. That
                            // covers null or non-JSON text, a root that is not an object, or a
                            // message that is not a string.
                            val message = try {
                                errorJson = JsonParser.parseString(errorInJson)
                                errorJson
                                    ?.asJsonObject
                                    ?.get("message")
                                    ?.asString
                            } catch (e: Throwable) {
                                // The parse failure is recorded and swallowed, so the status code
                                // still decides the result.
                                Firebase.crashlytics.recordException(e)
                                // This clears a tree that parsed before a later lookup failed. For
                                // example, a body of {"message":{}} parses, then asString throws,
                                // and InvalidResponse receives a null tree.
                                errorJson = null
                                null
                            }
                            // Any 5xx becomes ServerError whatever the message says, so the
                            // Unauthorized prefix check below applies only to non-5xx codes.
                            when (code) {
                                in 500..<600 -> callback(
                                    Result.failure(
                                        NetworkServiceError.ServerError(
                                            errorInJson,
                                            message
                                        )
                                    )
                                )

                                else -> when (message) {
                                    // Without a readable message, the failure keeps the code, the
                                    // raw text and any parsed tree so they can be inspected.
                                    null -> callback(Result.failure(NetworkServiceError.InvalidResponse(
                                        code,
                                        errorInJson,
                                        errorJson,
                                        null
                                    )))

                                    else -> callback(Result.failure(when {
                                        // Both sides are uppercased, so the prefix match ignores
                                        // case. A 403 whose message starts with that value in any
                                        // case becomes Unauthorized instead of InvalidResponse.
                                        message.uppercase().startsWith(
                                            ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                                        ) -> AuthenticationError.Unauthorized

                                        else -> NetworkServiceError.InvalidResponse(
                                            code,
                                            errorInJson,
                                            errorJson,
                                            message
                                        )
                                    }))
                                }
                            }
                        }
                    }
                }

                // onFailure covers transport failures with no HTTP response, so the status mapping
                // above does not apply.
                override fun onFailure(call: Call<List<ExerciseMuscle>>, t: Throwable) = when (t) {
                    is UnknownHostException -> callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.CannotResolveHost(
                                    t
                                )
                            )
                        )
                    )

                    is SocketTimeoutException -> callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.Timeout(
                                    t
                                )
                            )
                        )
                    )

                    else -> callback(Result.failure(NetworkServiceError.Failure(t)))
                }
            })
        }
    }
}
