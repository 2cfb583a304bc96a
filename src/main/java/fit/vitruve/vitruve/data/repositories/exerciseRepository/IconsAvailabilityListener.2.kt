/*
 * Runs or skips a Retrofit request for exercise icons depending on a backend availability flag,
 * and turns every outcome into a Result for the callback. When invoked with true it enqueues the
 * call. A 2xx response with a body succeeds, and 401 and 408 map straight to fixed errors. Any
 * other outcome is classified from the HTTP code and the "message" field of the JSON error body.
 * When invoked with false it reports the backend as unreachable without sending anything. Each
 * path shown calls the callback exactly once.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseIconDto

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class IconsAvailabilityListener(val callback: (Result<List<ExerciseIconDto>>) -> Unit,
                                val call: Call<List<ExerciseIconDto>>) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (isAvailable) {
            call.enqueue(object : Callback<List<ExerciseIconDto>> {
                override fun onResponse(
                    call: Call<List<ExerciseIconDto>>,
                    response: Response<List<ExerciseIconDto>>
                ) {
                    // This is the HTTP status from the raw OkHttp response, so it is available
                    // even when no body was parsed.
                    val code = response.raw().code
                    // The typed body is only read for successful statuses, so error statuses reach
                    // the branches below with data null and their payload in errorBody().
                    val data = if (response.isSuccessful) response.body() else null

                    when {
                        List::class == Unit::class && code in 200..299 -> {
                            @Suppress("UNCHECKED_CAST")
                            callback(Result.success(Unit as List<ExerciseIconDto>))
                        }

                        // A 2xx response whose body is null does not match here. It falls through
                        // to the error-body parsing below and ends as an InvalidResponse or
                        // ServerError result.
                        data != null && code in 200..299 -> {
                            callback(Result.success(data))
                        }
                        else -> when (code) {
                            401 -> callback(
                                Result.failure(AuthenticationError.Unauthorized)
                            )

                            408 -> callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.Timeout(
                                            null
                                        )
                                    )
                                )
                            )

                            else -> {
                                // The error body is read once here. The same string is reused as
                                // the body or error text in every failure result below, because an
                                // OkHttp body can only be consumed once.
                                val json = response.errorBody()?.string()
                                var element: JsonElement? = null
                                val message = try {
                                    // For example, an error body of {"message":"Expired"} yields
                                    // message "Expired". A JSON array, a non-string message or
                                    // malformed text throws and is handled by the catch.
                                    element = JsonParser.parseString(json)
                                    element?.asJsonObject?.get("message")?.asString
                                } catch (e: Throwable) {
                                    // The parse failure is reported to Crashlytics, and both the
                                    // document and the message are cleared. Non-5xx codes then end
                                    // in the message-less InvalidResponse branch.
                                    Firebase.crashlytics.recordException(e)
                                    element = null
                                    null
                                }

                                when {
                                    // This is checked before the message, so a 5xx stays a
                                    // ServerError even if its message starts with the unauthorized
                                    // text.
                                    code in 500..599 -> {
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.ServerError(
                                                    error = json,
                                                    message = message
                                                )
                                            )
                                        )
                                    }

                                    (message == null) -> {
                                        // Without a readable message the raw body and any parsed
                                        // document are still passed on for diagnosis.
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.InvalidResponse(
                                                    code = code,
                                                    body = json,
                                                    document = element
                                                )
                                            )
                                        )
                                    }

                                    (message.uppercase().startsWith(
                                        ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                                    )
                                            ) -> {
                                        // The match is a case-insensitive prefix test. A message
                                        // that begins with ErrorMessage.UNAUTHORIZED's raw value
                                        // followed by further text is still treated as an
                                        // authentication error, just like a 401.
                                        callback(
                                            Result.failure(
                                                AuthenticationError.Unauthorized
                                            )
                                        )
                                    }

                                    else -> {
                                        // The remaining non-5xx errors keep the server's message
                                        // alongside the code, body and parsed document.
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.InvalidResponse(
                                                    code = code,
                                                    body = json,
                                                    document = element,
                                                    message = message
                                                )
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<List<ExerciseIconDto>>, t: Throwable) {
                    // Transport failures where no HTTP response exists are split into a
                    // host-resolution failure, a timeout, and a generic failure that carries the
                    // throwable.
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
                            callback(
                                Result.failure(NetworkServiceError.Failure(t))
                            )
                        }
                    }
                }

            })
        } else {
            // A false flag means the availability check judged the backend unreachable, so the
            // call is never enqueued.
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        }
    }
}
