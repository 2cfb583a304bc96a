/*
 * Maps a backend availability check into the result of a trainings request. When the backend is
 * unavailable, the callback gets a connection failure and nothing is sent. Otherwise the Retrofit
 * call is enqueued and its outcome becomes a Result. A 2xx status with a body succeeds. Statuses
 * 401 and 408 map directly. Other error statuses are classified from the error body's JSON
 * "message" field. Transport exceptions are mapped by type, and each path invokes the callback
 * once.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

internal class TrainingsAvailabilityCheck(
    private val callback: (Result<List<TrainingDto>>) -> Unit,
    private val call: Call<List<TrainingDto>>
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) {
            // Returning here means the call is never enqueued when the backend is reported
            // unreachable.
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }

        call.enqueue(object : Callback<List<TrainingDto>> {
            override fun onResponse(
                call: Call<List<TrainingDto>>,
                response: Response<List<TrainingDto>>
            ) {
                // The body is read only for a successful response, so any non-2xx status, or a 2xx
                // response with a null body, takes the error branch below.
                val code = response.raw().code
                val body = response.takeIf { it.isSuccessful }?.body()

                if (code !in 200..299 || body == null) {
                    // 401 and 408 are mapped immediately without reading the error body; 408
                    // carries no throwable, unlike the timeout from onFailure.
                    when (code) {
                        401 -> {
                            callback(Result.failure(AuthenticationError.Unauthorized))
                        }
                        408 -> {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                                )
                            )
                        }
                        else -> {
                            // Error status without a usable body: inspect the error body instead
                            val errorBody = response.errorBody()?.string()

                            // message is assigned as a side effect inside runCatching, so it keeps
                            // its value even though the lambda returns the whole parsed element.
                            var message: String? = null
                            // The error body is parsed twice: first to pull a string "message",
                            // then to return the full element. If any step throws (for example, a
                            // JSON array or a non-string message), getOrElse records it in
                            // Crashlytics and json becomes null; message stays whatever was set
                            // before the throw. For example, status 400 with {"message":"Bad
                            // input"} gives json as that object and message "Bad input".
                            val json: JsonElement? = kotlin.runCatching {
                                JsonParser.parseString(errorBody)?.asJsonObject?.get("message")
                                    ?.asString?.also {
                                        message = it
                                    }

                                JsonParser.parseString(errorBody)
                            }.getOrElse {
                                Firebase.crashlytics.recordException(it)
                                null
                            }

                            when {
                                (500..599).contains(code) -> {
                                    callback(Result.failure(NetworkServiceError.ServerError(errorBody, message)))
                                }
                                // A case-insensitive prefix match on the raw value of
                                // ErrorMessage.UNAUTHORIZED lets a non-401 status still yield
                                // Unauthorized.
                                message?.uppercase()?.startsWith(
                                    ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                                ) == true -> callback(
                                    Result.failure(AuthenticationError.Unauthorized)
                                )
                                // Known failure
                                message != null -> {
                                    // The status, raw body, parsed JSON and extracted message are
                                    // all passed on, so the caller can inspect the server's
                                    // reason.
                                    callback(
                                        Result.failure(
                                            NetworkServiceError.InvalidResponse(
                                                code,
                                                errorBody,
                                                json,
                                                message
                                            )
                                        )
                                    )
                                }
                                else -> {
                                    // Unknown failure
                                    callback(
                                        Result.failure(
                                            NetworkServiceError.InvalidResponse(
                                                code,
                                                errorBody,
                                                json,
                                                null
                                            )
                                        )
                                    )
                                }
                            }
                        }
                    }
                } else {
                    // The cast only restates the declared type; body is already known to be
                    // non-null here.
                    @Suppress("UNCHECKED_CAST")
                    callback(Result.success(body as List<TrainingDto>))
                }
            }

            // This handles transport failures rather than HTTP statuses. Only host resolution and
            // socket timeouts get dedicated ConnectionFailure types; anything else is wrapped as
            // Failure.
            override fun onFailure(call: Call<List<TrainingDto>>, t: Throwable) {
                if (t is UnknownHostException) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
                } else if (t is SocketTimeoutException) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
                } else
                    callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        })
    }
}
